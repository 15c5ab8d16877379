/*
 * Factory for the shared Swing widgets. It keeps a default font that it applies to each text
 * field, label, button and check box it creates, and it builds GridBagConstraints for layout. It
 * also builds two read-only text areas on demand, one for information and one for errors, each
 * wrapped in a scroll pane. Call the create method for each area before its getter, because the
 * getters return null until then; later create calls return the same pane.
 */
package de.quarolio.jpos.commonUiElements;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * This class is responsible for creating all common UI elements.
 */
public class CommonUIElements {
	/**
	 * Read only when a component is created, so setDefaultFont affects only components built after
	 * the call.
	 */
	private Font defaultFont;
	private JTextArea textAreaForDriverInformation;
	private JScrollPane infoPane;
	private ExtendedJTextArea textAreaForShowErrorMessage;
	private JScrollPane errorMessagePane;

	public Font getDefaultFont() {
		return defaultFont;
	}

	public void setDefaultFont(Font defaultFont) {
		this.defaultFont = defaultFont;
	}

	public CommonUIElements() {
		// This 20-point plain font is used by fields, labels, buttons and check boxes, while the
		// two text areas use a fixed 16-point font instead.
		defaultFont = new Font("TimesRoman", Font.PLAIN, 20);

	}

	/**
	 * Height comes before width in the arguments, so prepareGridBagConstraints(0, 1, 1, 2) places
	 * the cell at column 0, row 1, spanning two columns and one row.
	 */
	public GridBagConstraints prepareGridBagConstraints(int x, int y, int height, int width) {

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.gridheight = height;
		c.fill = GridBagConstraints.HORIZONTAL;
		return c;
	}

	public JTextArea getTextAreaForDriverInformation() {
		return this.textAreaForDriverInformation;
	}

	public ExtendedJTextArea getTextAreaForShowErrorMessage() {
		return this.textAreaForShowErrorMessage;
	}

	public JScrollPane getErrorMessagePane() {
		return errorMessagePane;
	}

	public JScrollPane getInfoPane() {
		return infoPane;
	}

	public JScrollPane createTextAreaForDriverInformation() {
		// The null check means the area is built once, and each later call returns the existing
		// infoPane instead of wrapping a new area.
		if (textAreaForDriverInformation == null) {
			textAreaForDriverInformation = new JTextArea();
			textAreaForDriverInformation.setRows(4);
			textAreaForDriverInformation.setAutoscrolls(true);
			textAreaForDriverInformation.setFont(new Font("TimesRoman", Font.PLAIN, 16));
			textAreaForDriverInformation.setEditable(false);
			infoPane = new JScrollPane(textAreaForDriverInformation);
			infoPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			infoPane.setMinimumSize(new Dimension(550, 300));
			infoPane.setPreferredSize(new Dimension(550, 300));

		}
		return infoPane;
	}

	public JScrollPane createTextAreaForShowErrorMessage() {
		if (textAreaForShowErrorMessage == null) {
			textAreaForShowErrorMessage = new ExtendedJTextArea("msr_error", 0);
			textAreaForShowErrorMessage.setRows(4);
			textAreaForShowErrorMessage.setAutoscrolls(true);
			textAreaForShowErrorMessage.setFont(new Font("TimesRoman", Font.PLAIN, 16));
			textAreaForShowErrorMessage.setEditable(false);
			// This replaces the constructor's match text with "error", so direct IO events whose
			// source equals "error" are appended to the area rather than replacing its content.
			textAreaForShowErrorMessage.setJposControlText("error");
			errorMessagePane = new JScrollPane(textAreaForShowErrorMessage);
			errorMessagePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			errorMessagePane.setMinimumSize(new Dimension(550, 300));
			errorMessagePane.setPreferredSize(new Dimension(550, 300));
		}
		return errorMessagePane;
	}

	/**
	 * The type is handed unchanged to ExtendedJTextField, where it selects how status updates are
	 * shown.
	 */
	public ExtendedJTextField createTextField(String defaultValue, String jposControlText, int type) {
		ExtendedJTextField textField = new ExtendedJTextField(jposControlText, type);
		textField.setMinimumSize(new Dimension(50, 25));
		textField.setPreferredSize(new Dimension(50, 25));
		textField.setText(defaultValue);
		textField.setFont(defaultFont);
		return textField;
	}

	public JLabel createLabel(String labelMessage) {
		JLabel jLabel = new JLabel(labelMessage);
		jLabel.setPreferredSize(new Dimension(200, 25));
		jLabel.setMaximumSize(new Dimension(200, 25));
		jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel.setFont(defaultFont);
		return jLabel;
	}

	public JButton createButton(String title, String tooltiptext) {
		JButton button = new JButton(title);
		button.setFont(defaultFont);
		// A null tooltip leaves the button without one, whereas createCheckBox passes its tooltip
		// straight through.
		if (tooltiptext != null) {
			button.setToolTipText(tooltiptext);
		}

		return button;
	}

	public ExtendedJCheckBox createCheckBox(String title, String tooltipText, String jposControlText) {
		ExtendedJCheckBox checkBox = new ExtendedJCheckBox(jposControlText);
		checkBox.setText(title);
		checkBox.setSelected(false);
		checkBox.setBorderPaintedFlat(true);
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setFont(this.defaultFont);
		checkBox.setToolTipText(tooltipText);
		checkBox.setMinimumSize(new Dimension(25, 25));
		checkBox.setPreferredSize(new Dimension(25, 25));
		return checkBox;
	}

}
