package aiai.analysis.utility;

/**
 * Shared HTML formatting for the analysis reports: the style sheet that gives the report classes
 * (section, footnote, boring, description, compact_report, warning) their look.
 */
public class Formatting
{
    /**
     * Private so the class cannot be instantiated.
     */
    private Formatting()
    {
        // Static helpers only.
    }

    /**
     * @return a style element to place in the head of a report page.
     */
    public static String styleSheet()
    {
        // The class selectors here must match the class attributes written by the reports;
        // renaming one leaves those elements unstyled. Even rows are shaded, and compact_report
        // tables override the 8px cell padding with 2px 6px.
        return "<style>\n"
             + "body { font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif; }\n"
             + "h2 { border-collapse: collapse; margin-top: 0.1em; }\n"
             + "table { font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif; border-collapse: collapse; }\n"
             + "table td, table th { border: 1px solid #ddd; padding: 8px; }\n"
             + "table tr:nth-child(even) { background-color: #f2f2f2; }\n"
             + "table tr:hover { background-color: #ddd; }\n"
             + "table th { padding-top: 12px; padding-bottom: 12px; text-align: left; background-color: #4CAF50; color: white; }\n"
             + "table.compact_report td, table.compact_report th { padding: 2px 6px; }\n"
             + ".section { border-radius: 25px; border: 2px solid #4CAF50; padding: 20px; margin-bottom: 5px; }\n"
             + ".footnote { font-size: small; font-style: italic; }\n"
             + ".boring { font-style: italic; color: silver; }\n"
             + ".description { text-align: center; font-style: italic; }\n"
             + ".warning { color: red; font-weight: bold; }\n"
             + "</style>\n";
    }
}
