/*
 * Sidebar panel showing the domain name, its initial-state description and its current state as
 * one HTML document. update rebuilds the whole text from Context's domain wrapper. The constructor
 * calls update, so the wrapper must already exist when the panel is built.
 */
package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.DomainWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel to display the domain name and its current state.
 * 
 *
 */
public class DomainInfo extends JPanel {
	
	private static final long serialVersionUID = 687157291031001466L;

	/**
	 * Fancy text
	 */
	private final JTextPane feelGood;

	
	public DomainInfo(int w, int h) {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());
		this.setPreferredSize(new Dimension(w - 10, h));

		feelGood = new JTextPane();
		feelGood.setContentType("text/html");
		feelGood.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(feelGood);
		add(scrollPane);
		update();
	}

	public void update() {
		DomainWrapper dw = Context.getDomainWrapper();
		String stateDescription = dw.stateDescription();
		StringBuilder sb = new StringBuilder();
		sb.append("<h2>").append(dw.domain().name());
		String initialDescription = dw.domain().getInitialStateDescription();
		// A non-empty initial description is shown in brackets after the name, e.g. "<name>
		// (<initial>)" inside the heading.
		if (initialDescription!=null && !initialDescription.isEmpty()) {
			sb.append(" (").append(initialDescription).append(")");
		}
		sb.append("</h2>");
		// Stripping any html tags lets the state text sit inside this document. Newlines become
		// <br/> because HTML collapses them.
		sb.append(stateDescription.replace("<html>", "").replace("</html>",  "").replace("\n", "<br/>"));

		this.feelGood.setText(sb.toString());
	}
	
}
