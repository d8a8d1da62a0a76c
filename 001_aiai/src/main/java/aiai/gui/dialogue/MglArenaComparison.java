/*
 * Collects the settings for comparing engines over a list of MGL game files: the files, a thread
 * count, think time, depth and a number of random opening moves. Each field is prefilled from
 * values stored in the shared Context under MglComparison keys, and OK parses the fields into the
 * public result fields and writes them back to the Context, so the next dialog opens with the same
 * settings. Add and Remove edit the file list in place. The modal dialog blocks its caller until
 * it is hidden, after which the caller reads isCancelled and the result fields.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.utility.FileUtils;
import aiai.gui.utility.ExtraDialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Dialog box for selecting games for the mglArena
 */
public class MglArenaComparison extends JDialog implements ActionListener {
    private static final long serialVersionUID = 7462310788145335233L;
    private static final String START = "OK";
    private static final String CLOSE = "Cancel";
    private static final String ADD = "Add";
    private static final String REMOVE = "Remove";
    private final DefaultListModel<String> fileListModel;
    private final JList<String> fileList;
    private final JComboBox<String> threadList;
    private final JTextField thinkTimeField;
    private final JTextField depthField;
    private final JTextField rmafField;

    /**
     * Stays true unless OK is pressed, so Cancel or closing the window both report cancellation.
     */
    public boolean isCancelled = true;
    public double thinkTime;
    public int numThreads;
    public int depth;
    public List<String> selectedFiles;
    public int randomMoves;
    public MglArenaComparison() {
        super((Frame)Context.get("mainWindow"), "Parameters", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window disposes the dialog without running either button handler, so the
        // result fields keep their defaults.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);
        
        JPanel filePanel = new JPanel();
        filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.LINE_AXIS));
        topPanel.add(filePanel);
        fileListModel = new DefaultListModel<>();
        fileList = new JList<>(fileListModel);
        // The prototype value only sizes the list cells; it is not added to the model.
        fileList.setPrototypeCellValue("mgl/suitablefolderlocation/fairlylongfilename.mgl");
        fileList.setVisibleRowCount(8);
        filePanel.add(new JScrollPane(fileList));
        
        // Restores the file list that OK stores under this key as selectedFiles.
        Object o = Context.get("MglComparison#lastFileList");
        if (o != null)
        {
            System.out.println(o);
            @SuppressWarnings("unchecked")
            List<String> files = (List<String>)o;
            for (String f : files) fileListModel.addElement(f);
        }
        
        JPanel fileControlPanel = new JPanel();
        fileControlPanel.setLayout(new BoxLayout(fileControlPanel, BoxLayout.PAGE_AXIS));
        filePanel.add(fileControlPanel);
        
        JButton add = new JButton(ADD);
        add.setActionCommand(ADD);
        add.addActionListener(this);
        fileControlPanel.add(add);

        JButton remove = new JButton(REMOVE);
        remove.setActionCommand(REMOVE);
        remove.addActionListener(this);
        fileControlPanel.add(remove);
        
        JPanel threads = new JPanel();
        threads.setLayout(new BoxLayout(threads, BoxLayout.LINE_AXIS));
        topPanel.add(threads);

        threads.add(new JLabel("Select number of threads"));
        // The stored thread count is one-based while the combo index is zero-based, so a stored 4
        // selects the fourth entry, 4; the entries run from 1 to the processor count.
        int pDefault = Context.get("MglComparison#threadCount",1);
        int processors = Runtime.getRuntime().availableProcessors();
        String sel[] = new String[processors];
        for (int i = 1; i <= processors; i++) sel[i-1] = Integer.toString(i);
        threadList = new JComboBox<String>(sel);
        threadList.setSelectedIndex(pDefault-1);
        threads.add(threadList);
        
        JPanel thinkTimePanel = new JPanel();
        thinkTimePanel.setLayout(new BoxLayout(thinkTimePanel, BoxLayout.LINE_AXIS));
        topPanel.add(thinkTimePanel);
        thinkTimePanel.add(new JLabel("Set thinking time"));
        Double val = (Double)Context.get("MglComparison#thinkTime");
        // A missing think time falls back to 1.0, the same value used when the field cannot be
        // parsed.
        if (val == null) val = 1.0;
        thinkTimeField = new JTextField(val.toString());
        thinkTimePanel.add(thinkTimeField);
        
        JPanel depthPanel = new JPanel();
        depthPanel.setLayout(new BoxLayout(depthPanel, BoxLayout.LINE_AXIS));
        topPanel.add(depthPanel);
        depthPanel.add(new JLabel("Set depth (AB only)"));
        int dval = Context.get("MglComparison#depth",-1);
        depthField = new JTextField(Integer.toString(dval));
        depthPanel.add(depthField);
        
        JPanel rmafPanel = new JPanel();
        rmafPanel.setLayout(new BoxLayout(rmafPanel, BoxLayout.LINE_AXIS));
        topPanel.add(rmafPanel);
        rmafPanel.add(new JLabel("Random moves at start"));
        // Four random moves is the prefilled default, though an unparsable entry on OK becomes -1
        // instead.
        int rval = Context.get("MglComparison#random",4);
        rmafField = new JTextField(Integer.toString(rval));
        rmafPanel.add(rmafField);
        
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        topPanel.add(buttonPanel);
        
        JButton start = new JButton(START);
        start.setActionCommand(START);
        start.addActionListener(this);
        buttonPanel.add(start);
        
        JButton close = new JButton(CLOSE);
        close.setActionCommand(CLOSE);
        close.addActionListener(this);
        buttonPanel.add(close);

        pack();
        
        this.setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Any exception from a handler is printed rather than passed on to the event thread.
      try {
        switch(e.getActionCommand())
        {
        case  START:
            isCancelled = false;
            
            // Each numeric field falls back independently when unparsable: think time to 1.0,
            // depth and random moves to -1; isCancelled is already false by this point.
            try {
                thinkTime = Double.parseDouble(thinkTimeField.getText());
            } catch (NumberFormatException n) {
                thinkTime = 1.0;
            }
            try {
                depth = Integer.parseInt(depthField.getText());
            } catch (NumberFormatException n) {
                depth = -1;
            }
            try {
                randomMoves = Integer.parseInt(rmafField.getText());
            } catch (NumberFormatException n) {
                randomMoves = -1;
            }
            
            // Index 0 means one thread, so the selected index plus one is the count.
            numThreads = threadList.getSelectedIndex()+1;
            // A fresh list copies the model's entries so the result no longer depends on the list
            // model.
            selectedFiles = new ArrayList<>();
            for (int i = 0; i < fileListModel.size(); i++)
            {
                selectedFiles.add(fileListModel.getElementAt(i));
            }
            // Writing back to Context makes these values the defaults the next instance reads.
            Context.put("MglComparison#thinkTime", thinkTime);
            Context.put("MglComparison#threadCount", numThreads);
            Context.put("MglComparison#depth", depth);
            Context.put("MglComparison#random", randomMoves);
            Context.put("MglComparison#lastFileList", selectedFiles);
            setVisible(false);
            return;
        case CLOSE:
            isCancelled = true;
            setVisible(false);
            return;
        case ADD:
            String fileName = ExtraDialogs.selectFile(null,true,"MGL Games", "mgl");

            if (fileName == null) return;
            // Paths are stored as given by FileUtils.relativeFilename, and the same file may be
            // added more than once.
            fileListModel.addElement(FileUtils.relativeFilename(fileName));
            return;   
        case REMOVE:
            // With nothing selected the index is -1 and nothing is removed.
            int sel = fileList.getSelectedIndex();
            if (sel >= 0) {                 
                fileListModel.remove(sel);
            }
            return;
        }
        System.out.println("Unexpected message "+e.getActionCommand()+" in AiSelectionDialog/actionPerformed");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
