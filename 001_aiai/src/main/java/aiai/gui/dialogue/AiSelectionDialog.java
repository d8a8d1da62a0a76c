/*
 * Lets the user choose who plays one actor slot: a human, or one of the search algorithms listed
 * at runtime, whose settings they can then edit. The constructor builds one CardData per choice.
 * Each search's default settings are seeded with any matching values from the current actor and
 * shown as a table card in a CardLayout keyed by display name. The combo box, the card panel and
 * cardData share one index order, which actionPerformed and saveTable rely on. On OK the edited
 * rows go back into the chosen card's settings and become a new actor, which a positive slot index
 * installs through ActorManager.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.Utility;
import aiai.core.swing.table.TableUtility;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.Environment;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.actor.Human;
import aiai.gui.menus.AIMenu;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.SearchUtils;
import search.UCT;

/**
 * A dialog that allows the user to select and configure an AI.
 */
public class AiSelectionDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 7376724823037604735L;
    private JComboBox<String> searchBox;
    /**
     * Holds one table card per CardData, each registered under its displayName so the selected
     * combo box text can bring it to the front.
     */
    private final JPanel cards;

    private static final String BUTTON_TEXT_OK = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";


    /**
     * Shares the switch in actionPerformed with the two button texts, so the three command strings
     * must stay distinct.
     */
    private static final String SEARCH_BOX_CMD = "Select Search";
    /**
     * Filled only by the SEARCH_BOX_CMD branch, with the searchDescription of the selected card.
     */
    private JLabel searchDescription;

    /**
     * This holds a data row(s) for one renderer
     */

    protected static class CardData {
        protected final String displayName;
        protected final Class<? extends Search> search;
        protected final Object[][] data;
        /**
         * Set by createCard; actionPerformed needs it to check whether a cell edit is still open.
         */
        protected JTable table;
        protected final Map<String,Object> settings;
        protected final String searchDescription;

        protected CardData(Class<? extends Search> search, Map<String, Object> settings) {
            this.search = search;
            this.settings = settings;
            data = new Object[settings.size()][3];

            Map<String, String> descriptions = Utility.documentedDefinitions();

            Map.Entry<String,Object> entries[] = settings.entrySet().toArray(new Map.Entry[0]);
            // Two sorts, the second stable, leave rows grouped by the canonical class name of
            // their value and alphabetical by key within a group: depth=3, alpha=2 and name="x"
            // come out as alpha, depth (both java.lang.Integer), then name (java.lang.String).
            Arrays.sort(entries, (e1,e2) -> e1.getKey().compareTo(e2.getKey()));
            Arrays.sort(entries, (e1,e2) -> e1.getValue().getClass().getCanonicalName().compareTo(e2.getValue().getClass().getCanonicalName()));
            int i = 0;
            for (Map.Entry<String,Object> e : entries) {
                data[i][0] = e.getKey();
                data[i][1] = e.getValue();
                // Keys with no documented definition get a null description cell.
                data[i][2] = descriptions.get(e.getKey());
                i++;
            }

            displayName = (search == null) ? "Human" : search.getSimpleName();
            // A search class without the ClassDescription annotation makes getAnnotation return
            // null and this line throw, and the constructor's catch then leaves that search out.
            searchDescription = (search == null) ? "Human player" : search.getAnnotation(ClassDescription.class).desc();
        }
    }

    /**
     * Index-aligned with the combo box entries; entry 0 is the human card, added first.
     */
    List<CardData> cardData;
    /**
     * Starts as the actor passed in and changes only when OK saves, so after the dialog is hidden
     * a caller reads the chosen actor here, or the unchanged one after Cancel.
     */
    public ActorInterface updatedActor;
    private final int aiToChangeIndex;
    /**
     * When true, a successful OK also refreshes the AI menu.
     */
    private boolean shouldUpdateGui;

    /**
     * Create a default list of search algorithms
     * params
     *    aiIndex A record of WHICH player is to be updated; if positive, that actor is replaced on OK.
     */
    public AiSelectionDialog(int aiIndex, ActorInterface actor, boolean updateGui) {
        // Application-modal, so whoever shows the dialog blocks until OK or Cancel hides it.
        super((Frame)Context.get("mainWindow"), "Select AI and parameters", Dialog.ModalityType.APPLICATION_MODAL);

        aiToChangeIndex =aiIndex;
        updatedActor = actor;
        shouldUpdateGui = updateGui;
        setLayout(new GridBagLayout());

        cardData = new ArrayList<>();

        // The human card has an empty settings map, so its table has no rows.
        cardData.add(new CardData(null, new HashMap<>()));

        Set<String> priority = new HashSet<>(Arrays.asList(
                AlphaBeta.class.getSimpleName(), GUCT.class.getSimpleName(),
                UCT.class.getSimpleName()));

        Set<String> low = new HashSet<>(Arrays.asList(
                ));

        List<Class<? extends Search>> searchClasses = SearchUtils.listAllSearches();
        searchClasses.sort((a,b) ->  {

            // Listed searches rank 3, names in low rank 1 and all others 2; returning bVal - aVal
            // puts higher ranks first, e.g. UCT against an unlisted search gives 2 - 3 = -1, so
            // UCT comes first. low is empty here, so only ranks 3 and 2 occur, and List.sort is
            // stable, so equal ranks keep the order listAllSearches returned.
            int aVal = priority.contains(a.getSimpleName()) ? 3 : (low.contains(a.getSimpleName()) ? 1 : 2);
            int bVal = priority.contains(b.getSimpleName()) ? 3 : (low.contains(b.getSimpleName()) ? 1 : 2);

                return (bVal - aVal);
        });

        for (Class<? extends Search> s : searchClasses) {
            try {
                // Abstract classes can't be built by the reflective call below, so they get no
                // card.
                if (Modifier.isAbstract(s.getModifiers())) {
                    continue;
                }

                // Each search needs a public no-argument constructor; the fresh instance only
                // supplies its default settings map, which is then overwritten in place.
                Map<String, Object> defaults = s.getConstructor().newInstance().defaults();
                Set<String> defaultKeys = defaults.keySet();

                Set<String> currentKeys = actor.getSearchConfig() == null ? null : actor.getSearchConfig().keySet();

                Set<String> common = new HashSet<>();
                if (currentKeys != null) {
                    common.addAll(currentKeys);
                }
                // Keeps only keys this search defines, so settings of the actor's current search
                // that this one doesn't know are dropped; with no current config the set is empty
                // and the defaults stand.
                common.retainAll(defaultKeys);

                for (String key : common) {
                    if (actor.getSearchConfig()!= null) {
                        defaults.put(key, actor.getSearchConfig().get(key));
                    }
                }
                cardData.add(new CardData(s, defaults));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Built in cardData order, so a name's combo index equals its cardData index.
        String choiceList[] = new String[cardData.size()];
        int i = 0;
        for (CardData cd : cardData) {
            choiceList[i++] = cd.displayName;
        }

        searchBox = new JComboBox<>(choiceList);
        // Grid rows: combo box at 0, description at 1 to 2, cards at 3 to 7, buttons at 8; all
        // span five columns except the two-column buttons.
        addComponent(searchBox, 0, 0, 5, 1);
        searchBox.setActionCommand(SEARCH_BOX_CMD);
        searchBox.addActionListener(this);

        searchDescription = new JLabel();
        searchDescription.setPreferredSize(new Dimension(800,32));
        JComponent sdPane = new JScrollPane(searchDescription);
        addComponent(sdPane, 0, 1, 5, 2);


        cards = new JPanel(new CardLayout());
        addComponent(cards, 0, 3, 5, 5);

        for (CardData cd : cardData) {
            JComponent searchPanel = createCard(cd);
            searchPanel.setBorder(BorderFactory.createTitledBorder(cd.displayName));

            // The display name is also the CardLayout key, matching the combo box text used to
            // show the card.
            cards.add(searchPanel, cd.displayName);
        }

        JButton b1 = new JButton(BUTTON_TEXT_OK);
        addComponent(b1, 0, 8,2, 1);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);

        JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        addComponent(b2, 3, 8,2, 1);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);


        // Setting the item fires the combo box's action event, which runs the SEARCH_BOX_CMD
        // branch to show the card and its description, so this must follow the listener, cards and
        // label above. A search card matches because its displayName is the class's simple name.
        searchBox.setSelectedItem(actor.isHuman() ? "Human" : actor.getSearch().getClass().getSimpleName());


        pack();
        setLocationRelativeTo((Frame)Context.get("mainWindow"));

    }

    /**
     * Builds the scrollable key, value and description table for one card and records it in
     * cd.table.
     */
    private static JComponent createCard(CardData cd) {
        String columnNames[] = new String[] {"key", "value", "description" };
        JTable table = new JTable(cd.data, columnNames) {
            private static final long serialVersionUID = 1L;

            @SuppressWarnings("unused")
            private Class<? extends Object> editingClass;
            // Column 1 mixes value types row by row, so its renderer is chosen from each cell's
            // own class (a check box for a Boolean, for example) rather than from the column
            // class.
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // Painting resets editingClass, so getColumnClass reports a cell's value class
                // only after getCellEditor has just set it.
                editingClass = null;
                int modelColumn = convertColumnIndexToModel(column);
                if (modelColumn == 1) {
                    Object o = getModel().getValueAt(row, modelColumn);
                    if (o == null) {
                        return super.getCellRenderer(row, column);
                    } else {
                        Class<? extends Object> rowClass = getModel().getValueAt(row, modelColumn).getClass();
                        return getDefaultRenderer(rowClass);
                    }
                } else {
                    return super.getCellRenderer(row, column);
                }
            }

            public TableCellEditor getCellEditor(int row, int column) {
                // The default generic editor asks getColumnClass which type to build from typed
                // text; reporting the cell's class here makes an edited Integer setting come back
                // as an Integer rather than a String.
                editingClass = null;
                int modelColumn = convertColumnIndexToModel(column);
                if (modelColumn == 1) {
                    editingClass = getModel().getValueAt(row, modelColumn).getClass();
                    return this.getDefaultEditor(editingClass);
                } else {
                    return super.getCellEditor(row, column);
                }
            }

            @Override
            public Class<? extends Object> getColumnClass(int column) {
                return editingClass != null ? editingClass : super.getColumnClass(column);
            }
        };

        // Room for about 25 rows of the tallest row height, capped 150 px under the view height:
        // 16 px rows on a 700 px view give min(400, 550) = 400.
        int height = Math.min(TableUtility.calcMaxRowHeight(table) * 25, Environment.viewHeight() - 150);
        int width = Math.min(TableUtility.calcTotalTableWidth(table, 10, 0), Environment.screenWidth() - 150);

        table.setPreferredScrollableViewportSize(new Dimension(width, height));
        // With auto-resize off each column keeps its packed width, and the scroll pane scrolls
        // sideways when the table is wider than the viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableUtility.packColumn(table, 0, 10, 10);
        TableUtility.packColumn(table, 1, 10, 10);
        TableUtility.packColumn(table, 2, 10, 10);
        TableUtility.setRowHeights(table);

        cd.table = table;
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }

    /**
     * Add a component to a dialog box using GridBagLayout and the list of parameters provided
     *
     * @param component The component to add to the window
     * @param x         The x coordinate of where to place the component
     * @param y         The y coordinate of where to place the component
     * @param w         The width to use for this component - 0 means do not override default
     * @param h         The height to use for this component - 0 means do not override default
     */
    void addComponent(Component component, int x, int y, int w, int h) {

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.anchor = GridBagConstraints.NORTH;
        c.ipadx = 2;// A little padding
        c.ipady = 2;
        // Every call in this class passes positive w and h, so components span the given cells
        // with fill NONE and keep their preferred size.
        if (w > 0) {
            c.gridwidth = w;
        }
        if (h > 0) {
            c.gridheight = h;
        }

        // This controls whether it fills both directions, one direction only, or neither directions!
        if (w <= 0 && h <= 0) {
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
        } else if (w <= 0) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
        } else if (h <= 0) {
            c.fill = GridBagConstraints.VERTICAL;
            c.weighty = 1.0;
        } else {
            c.fill = GridBagConstraints.NONE;
        }
        add(component, c);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            switch (e.getActionCommand()) {

                case BUTTON_TEXT_OK:
                    // The combo index also indexes cardData, since both were built in the same
                    // order.
                    int index = searchBox.getSelectedIndex();
                    JTable table = cardData.get(index).table;

                    // 0 equals JOptionPane.YES_OPTION, so with no edit open the save goes ahead
                    // without a prompt; answering No or closing the prompt leaves the dialog open.
                    int response = 0;
                    if (table.isEditing()) {
                        response = JOptionPane.showConfirmDialog((Frame)Context.get("mainWindow"),
                                "If you are still editing a field in the table, that data will be lost. Continue?", "Save changes", JOptionPane.YES_NO_OPTION);
                    }

                    if (response == JOptionPane.YES_OPTION) {
                        // An open editor's value is not committed first, so saveTable sees only
                        // values already stored in the card's data array.
                        saveTable();
                        if (shouldUpdateGui) {
                            AIMenu.updateAIs();
                        }
                        // Hiding returns control to whoever showed the modal dialog, which can
                        // then read updatedActor.
                        setVisible(false);
                    }
                    break;

                case BUTTON_TEXT_CANCEL:
                    // Cancel leaves updatedActor and every card's settings as they were.
                    setVisible(false);
                    break;

                case SEARCH_BOX_CMD:
                    CardLayout cl = (CardLayout) (cards.getLayout());
                    cl.show(cards, (String) searchBox.getSelectedItem());
                    searchDescription.setText(cardData.get(searchBox.getSelectedIndex()).searchDescription);
                    break;

                default:
                    System.out.println("Unexpected message " + e.getActionCommand() + " in AiSelectionDialog/actionPerformed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the values edited in the selected card's table into its settings
     * and builds the updated actor from them.
     */
    private void saveTable() {

        int player = searchBox.getSelectedIndex();
        CardData cd = cardData.get(player);

        // Copies each row back under its key; the human card has no rows, so nothing is copied for
        // it.
        for (int r = 0; r < cd.data.length; r++) {
            String key = (String)cd.data[r][0];
            Object value = cd.data[r][1];
            if (cd.settings != null) {
                cd.settings.put(key, value);
            }
        }
        // A null search marks the human card; otherwise the actor is built from the saved settings
        // and the class's canonical name.
        updatedActor = cd.search == null ?
                new Human() : ActorManager.actorFromConfig(cd.settings, cd.search.getCanonicalName(), false);
        // Only an index above zero replaces a registered actor; for 0 or below the caller has to
        // take updatedActor itself.
        if (aiToChangeIndex >0) {
            ActorManager.setActor(aiToChangeIndex, updatedActor);
        }
    }
}
