/*
 * Edits a map of string keys to values in a modal table dialog, one row per entry showing key,
 * value and any documented description. CardData copies the entries into an array grouped by value
 * type, and createCard wraps that array in a JTable whose value cells use a renderer and editor
 * chosen by each row's own value class. OK writes every row back into the same map that was passed
 * in and then calls AIMenu.updateAIs; Cancel leaves the map untouched and sets isCancelled.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.Utility;
import aiai.core.swing.table.TableUtility;
import aiai.core.utility.Environment;
import aiai.gui.menus.AIMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 *
 * Generates a dialogue to allow the user to edit the MGL definitions
 * contained in a map of (String, Object).
 *
 */
public class GenericMglEditorDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = -2701451393154663759L;

    private static final String BUTTON_TEXT_OK = "OK";

    private static final String BUTTON_TEXT_CANCEL = "Cancel";

    /**
     * Set only by the Cancel button; callers can read it once the modal dialog returns.
     */
    public  boolean isCancelled = false;

    /** Class containing data for editing the map */
    static protected class CardData
    {
        /**
         * Rows of key, value and description; the model JTable builds over this array stores
         * committed edits into it, and saveTable reads them back.
         */
        protected final Object[][] data;
        /**
         * The caller's own map, which saveTable updates in place.
         */
        protected final Map<String,Object> settings;
        /**
         * Set by createCard so the OK handler can check for an unfinished edit.
         */
        protected JTable table;
        @SuppressWarnings("unchecked")
        protected CardData(final Map<String,Object> s)
        {
            settings = s;
            data = new Object[s.size()][3];
            Map<String,String> descriptions = Utility.documentedDefinitions();
            Map.Entry<String,Object>entries[] = s.entrySet().toArray(new Map.Entry[0]);
            // Two stable sorts, first by key and then by the value's class name, so rows are
            // grouped by type with keys in order inside each group and null values last. Example:
            // b=1, a="x", c=2 becomes a, b, c, then b and c (java.lang.Integer) before a
            // (java.lang.String).
            Arrays.sort(entries,(e1,e2)->e1.getKey().compareTo(e2.getKey()));
            Arrays.sort(entries,(e1,e2)->
                {
                    if (e1 == e2) return 0;
                    if (e1 == null)return 1;
                    if (e2 == null)return -1;
                    if (e1.getValue() == e2.getValue()) return 0;
                    if (e1.getValue() == null) return 1;
                    if (e2.getValue() == null) return -1;
                    return e1.getValue().getClass().getCanonicalName().compareTo(e2.getValue().getClass().getCanonicalName());
                });
            int i = 0;
            for (Map.Entry<String,Object> e : entries)
            {
                data[i][0] = e.getKey();
                data[i][1] = e.getValue();
                // The description stays null for keys with no documented definition.
                data[i++][2]=descriptions.get(e.getKey());
            }
        }
    }
    CardData  cardData;

    /**
     * Create a popup to show the details of a dialogue to display the map as a table
     *
     * @param title Name of the item being edited, used for the title of the table
     * @param mgl {@link Map} &lt String , Object &gt to edit
     */
    public GenericMglEditorDialog(final String title,final Map<String,Object> mgl)
    {
        super((Frame)Context.get("mainWindow"),title,ModalityType.APPLICATION_MODAL);
        // Closing through the window disposes the dialog without touching the map or isCancelled.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());
        cardData = new CardData(mgl);
        final JComponent searchPanel = createCard(cardData);
        // Grid: the table sits at column 0, row 0, spanning 3 columns and 8 rows; OK is below it
        // at column 0 spanning 2, and Cancel at column 3 spanning 2.
        addComponent(searchPanel,0,0,3,8);
        final JButton b1 = new JButton(GenericMglEditorDialog.BUTTON_TEXT_OK); // OK button
        addComponent(b1,0,8,2,1);
        b1.setActionCommand(GenericMglEditorDialog.BUTTON_TEXT_OK);
        b1.addActionListener(this);
        final JButton b2 = new JButton(GenericMglEditorDialog.BUTTON_TEXT_CANCEL); // Cancel button
        addComponent(b2,3,8,2,1);
        b2.setActionCommand(GenericMglEditorDialog.BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);
        pack();
        setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }

    /**
     * Put a table in a scroll pane that allows the user to edit the map.
     *
     * The main trickery is to figure out how to go from the JTable object to the CellRenderer we want
     * @param cd Used to update the data structure with values and user objects
     * @return A {@link JComponent}
     */
    @SuppressWarnings("unchecked")
    private static JComponent createCard(CardData cd)
    {
        final String[] columnNames = { "key", "value", "description" };
        // Column 1 renders and edits each cell by its own value's class, so a Boolean gets a check
        // box and a number gets the number editor; null values fall back to the column default.
        JTable table = new JTable(cd.data,columnNames)
        {
            private static final long serialVersionUID = 1L;

            // Class of the value last handed an editor; Swing's generic text editor builds the new
            // value from text using the column class, so returning it keeps an Integer an Integer
            // after editing.
            private Class<? extends Object> editingClass;

            @Override
            public TableCellRenderer getCellRenderer(int row,int column)
            {
                // Cleared so that outside an editor lookup the column class falls back to the
                // default.
                editingClass = null;
                int modelColumn = convertColumnIndexToModel( column );
                if (modelColumn == 1)
                {
                    final Object o = getModel( ).getValueAt(row,modelColumn);
                    if (o == null) return super.getCellRenderer(row,column);
                    final Class<? extends Object> rowClass = getModel( ).getValueAt(row,modelColumn).getClass( );
                    return getDefaultRenderer(rowClass);
                }
                return super.getCellRenderer(row,column);
            }

            @Override
            public TableCellEditor getCellEditor(int row,int column)
            {
                editingClass = null;

                int modelColumn = convertColumnIndexToModel( column );
                if (modelColumn == 1)
                {
                    final Object o = getModel( ).getValueAt(row,modelColumn);
                    if (o == null) return super.getCellEditor(row,column);
                    editingClass = o.getClass( );
                    return getDefaultEditor(editingClass);
                }
                return super.getCellEditor(row,column);
            }

            @Override
            public Class<? extends Object> getColumnClass(int column)
            {
                return editingClass != null ? editingClass : super.getColumnClass(column);
            }
        };

        // The preferred view fits the whole table, capped 150 pixels short of the view height and
        // the screen width.
        final int height = Math.min(TableUtility.calcTableHeight(table), Environment.viewHeight()-150);
        final int width = Math.min(TableUtility.calcTotalTableWidth(table,10,0),Environment.screenWidth()-150);
        table.setPreferredScrollableViewportSize(new Dimension(
                width,
                height));
        // Auto resize off keeps the packed column widths and lets the scroll pane scroll sideways.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        TableUtility.packColumn(table,0,10,10);
        TableUtility.packColumn(table,1,10,10);
        TableUtility.packColumn(table,2,10,10);
        TableUtility.setRowHeights(table);
        cd.table = table;
        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }

    /**
     * Add a component to the layout manager
     * @param component {@link Component} The component being added
     * @param x Across coordinate for component
     * @param y Down coordinate for component
     * @param w Width (number of columns)
     * @param h Height (number of rows)
     */
    void addComponent(Component component,int x,int y,int w,int h)
    {
        GridBagConstraints c = new GridBagConstraints( );
        c.gridx = x;
        c.gridy = y;
        c.anchor = GridBagConstraints.NORTH;
        c.ipadx = 2;
        c.ipady = 2;
        // A width or height of zero or less means stretch that way with the default single-cell
        // span: both give fill BOTH with weight 1 on each axis, one alone gives HORIZONTAL or
        // VERTICAL, and positive sizes span that many cells with no fill.
        if (w  > 0)
            c.gridwidth = w;
        if (h  > 0)
            c.gridheight = h;
        if ((w <= 0) && (h <= 0))
        {
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.;
            c.weighty = 1.;
        }
        else
        if (w <= 0)
        {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.;
        }
        else
        if (h <= 0)
        {
            c.fill = GridBagConstraints.VERTICAL;
            c.weighty = 1.;
        }
        else
        {
            c.fill = GridBagConstraints.NONE;
        }
        add(component,c);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            switch (e.getActionCommand())
            {
                case GenericMglEditorDialog.BUTTON_TEXT_OK  : 
                    final JTable table = cardData.table;
                    // Starts as YES_OPTION, which is 0, so with no active edit the table saves at
                    // once; with one the user is asked, and No keeps the dialog open.
                    int response = 0;
                    if (table.isEditing())
                    {
                        response = JOptionPane.showConfirmDialog((Frame)Context.get("mainWindow"),
                                "If you are still editing a field in the table, that data will be lost. Continue?","Save changes",JOptionPane.YES_NO_OPTION);
                    }
                    if(response == JOptionPane.YES_OPTION)
                    {
                        // A value still in an open cell editor has not been stored into data yet,
                        // so saveTable does not see it.
                        saveTable();
                        // Runs only after the map has been updated; Cancel never reaches it.
                        AIMenu.updateAIs();
                        this.setVisible(false);
                        break;
                    }
                    break;
                case GenericMglEditorDialog.BUTTON_TEXT_CANCEL :
                    isCancelled = true;
                    setVisible(false);                    
                    break;
                default :
                    System.out.println("Unexpected message "+e.getActionCommand()+" in AiSelectionDialog/actionPerformed");
                    break;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    /**
     * Copy the table values back into the settings map
     */
    private void saveTable()
    {
        // Puts every row's current key and value back into the map, changed or not; the
        // description column is never written.
        for (int r = 0;r < cardData.data.length;r++)
        {
            String key = (String)cardData.data[r][0];
            Object value = cardData.data[r][1];
            cardData.settings.put(key,value);
        }
    }
}
