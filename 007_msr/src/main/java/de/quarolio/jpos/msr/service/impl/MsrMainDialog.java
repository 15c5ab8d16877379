/*
 * Builds the window of an MSR simulator: a titled panel of three track text fields, a three by
 * three grid of buttons named after error kinds per track, and a row with Send and Cancel. Each
 * widget and panel is made on the first call to its getter, and that same instance is returned
 * afterwards, so the panel builders and the constructor share one set of components. The
 * overridden getContentPane assembles the three panels, which is why the constructor calls it
 * before it touches buttonOK. Cancel, the window close box and the Escape key all end the whole
 * JVM.
 */
package de.quarolio.jpos.msr.service.impl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Swing based main dialog for the MSR simulator.
 */
@SuppressWarnings("serial")
public class MsrMainDialog extends JFrame 
{
	/**
	 * Channel handed to the constructor; it is stored here and read back through the private
	 * getChannel.
	 */
	private MsrSimulatorChannel channel;
	//consists of mainPanel, panelErrorButtons and buttonPanel
	private JPanel contentPane;
	//attributes for mainPanel
	private JPanel mainPanel;
	private JLabel labelTrack1;
	private JLabel labelTrack2;
	private JLabel labelTrack3;
	private JTextField textTrack1;
	private JTextField textTrack2;
	private JTextField textTrack3;
	private JPanel buttonPanel;
	private JButton buttonOK;
	private JButton buttonCancel;
	//attributes for panelErrorButtons
	private JPanel panelErrorButtons;
	private JLabel labelErrorTrack1;
	private JLabel labelErrorTrack2;
	private JLabel labelErrorTrack3;
	private JButton buttonErrorTrack1Decode;
	private JButton buttonErrorTrack2Decode;
	private JButton buttonErrorTrack3Decode;
	private JButton buttonErrorTrack1NoStartSentinel;
	private JButton buttonErrorTrack2NoStartSentinel;
	private JButton buttonErrorTrack3NoStartSentinel;
	private JButton buttonErrorTrack1NoEndSentinel;
	private JButton buttonErrorTrack2NoEndSentinel;
	private JButton buttonErrorTrack3NoEndSentinel;
	
	public MsrMainDialog(MsrSimulatorChannel channel)
	{
		super();
		this.channel=channel;
		// getContentPane is overridden below, so this call lazily builds every panel and button
		// and then installs that panel as the frame's content pane.
		setContentPane(getContentPane());
		// buttonOK is read as a field here, and it is non-null only because the call above created
		// it through getButtonPanel and getButtonOK, so these two lines must keep their order. As
		// the default button, Send is activated by Enter inside the window.
		getRootPane().setDefaultButton(buttonOK);
		setTitle("MSR Simulator");
		setResizable(true);
		//center on the screen
		setLocationRelativeTo(null);
		//set icon
		try (InputStream isImg=getClass().getResourceAsStream("/katek.png"))
		{
			Image imgIco=ImageIO.read(isImg);
			setIconImage(imgIco);
		}
		catch (Exception ex)
		{
			//window will not have an icon, it's not a critical failure
		}

		getButtonCancel().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		});
		
		// With DO_NOTHING_ON_CLOSE the frame neither hides nor disposes by itself; the listener
		// below routes the close box to onCancel, the same as the Cancel button.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				onCancel();
			}
		});
		
		// Escape is bound on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it fires
		// whenever keyboard focus is on any component inside the window, including the track text
		// fields.
		getContentPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	
	}

	/**
	 * dispose releases the window, then System.exit(0) ends the process with status 0, so
	 * cancelling the simulator also stops every other thread running in the same JVM.
	 */
	private void onCancel()
	{
		dispose();
		System.exit(0);
	}
	
	/**
	 * Stacks the three panels in one column, rows 1 to 3 from top to bottom; weightx and weighty
	 * of 1 with BOTH fill let each panel stretch to the full width and share extra height equally.
	 */
	@Override
	public JPanel getContentPane() 
	{
		if (contentPane==null)
		{
			contentPane=new JPanel();
			contentPane.setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1;
			c.weighty=1;
			c.gridx=1;
			c.gridy=1;
			contentPane.add(getMainPanel(),c);
			c.gridy=2;
			contentPane.add(getPanelErrorButtons(),c);
			c.gridy=3;
			contentPane.add(getButtonPanel(),c);			
		}
		return contentPane;
	}

	/**
	 * Same lazy pattern as every widget getter in this class: the first call creates and labels
	 * the component, later calls return that same instance.
	 */
	public JButton getButtonOK() 
	{
		if (buttonOK==null)
		{
			buttonOK=new JButton();
			buttonOK.setText("Send");
		}
		return buttonOK;
	}

	public JButton getButtonCancel() 
	{
		if (buttonCancel==null)
		{
			buttonCancel=new JButton();
			buttonCancel.setText("Cancel");
		}
		return buttonCancel;
	}

	private MsrSimulatorChannel getChannel() 
	{
		return channel;
	}

	public JButton getButtonErrorTrack1Decode()
	{
		if (buttonErrorTrack1Decode==null)
		{
			buttonErrorTrack1Decode=new JButton();
			buttonErrorTrack1Decode.setText("Decode Error");
		}
		return buttonErrorTrack1Decode;
	}

	public JButton getButtonErrorTrack2Decode()
	{
		if (buttonErrorTrack2Decode==null)
		{
			buttonErrorTrack2Decode=new JButton();
			buttonErrorTrack2Decode.setText("Decode Error");
		}
		return buttonErrorTrack2Decode;
	}

	public JButton getButtonErrorTrack3Decode()
	{
		if (buttonErrorTrack3Decode==null)
		{
			buttonErrorTrack3Decode=new JButton();
			buttonErrorTrack3Decode.setText("Decode Error");
		}
		return buttonErrorTrack3Decode;
	}
	
	public JButton getButtonErrorTrack1NoStartSentinel()
	{
		if (buttonErrorTrack1NoStartSentinel==null)
		{
			buttonErrorTrack1NoStartSentinel=new JButton();
			buttonErrorTrack1NoStartSentinel.setText("No Start Sentinel");
		}
		return buttonErrorTrack1NoStartSentinel;
	}

	public JButton getButtonErrorTrack2NoStartSentinel()
	{
		if (buttonErrorTrack2NoStartSentinel==null)
		{
			buttonErrorTrack2NoStartSentinel=new JButton();
			buttonErrorTrack2NoStartSentinel.setText("No Start Sentinel");
		}
		return buttonErrorTrack2NoStartSentinel;
	}

	public JButton getButtonErrorTrack3NoStartSentinel()
	{
		if (buttonErrorTrack3NoStartSentinel==null)
		{
			buttonErrorTrack3NoStartSentinel=new JButton();
			buttonErrorTrack3NoStartSentinel.setText("No Start Sentinel");
		}
		return buttonErrorTrack3NoStartSentinel;
	}

	public JButton getButtonErrorTrack1NoEndSentinel()
	{
		if (buttonErrorTrack1NoEndSentinel==null)
		{
			buttonErrorTrack1NoEndSentinel=new JButton();
			buttonErrorTrack1NoEndSentinel.setText("No End Sentinel");
		}
		return buttonErrorTrack1NoEndSentinel;
	}

	public JButton getButtonErrorTrack2NoEndSentinel()
	{
		if (buttonErrorTrack2NoEndSentinel==null)
		{
			buttonErrorTrack2NoEndSentinel=new JButton();
			buttonErrorTrack2NoEndSentinel.setText("No End Sentinel");
		}
		return buttonErrorTrack2NoEndSentinel;
	}

	public JButton getButtonErrorTrack3NoEndSentinel()
	{
		if (buttonErrorTrack3NoEndSentinel == null)
		{
			buttonErrorTrack3NoEndSentinel=new JButton();
			buttonErrorTrack3NoEndSentinel.setText("No End Sentinel");
		}
		return buttonErrorTrack3NoEndSentinel;
	}

	/**
	 * Send sits in column 1 and Cancel in column 2 of a single row, with an empty panel placed in
	 * column 0 to their left; all three keep 3 pixel insets on every side.
	 */
	public JPanel getButtonPanel()
	{
		if (buttonPanel==null)
		{
			buttonPanel=new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.insets=new Insets(3,3,3,3);
			c.gridy=1;
			c.gridx=1;
			buttonPanel.add(getButtonOK(),c);
			c.gridx=2;
			buttonPanel.add(getButtonCancel(),c);
			c.gridx=0;
			c.fill=GridBagConstraints.HORIZONTAL;
			//add an empty filler panel to catch the remaining space
			buttonPanel.add(new JPanel(),c);
		}
		return buttonPanel;
	}

	/**
	 * Labels go in column 1 with weightx 0 and text fields in column 2 with weightx 1, so when the
	 * panel widens only the field column grows. Rows 1 to 3 pair each track label with its field.
	 */
	public JPanel getMainPanel()
	{
		if (mainPanel==null)
		{
			mainPanel=new JPanel();
			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.fill=GridBagConstraints.BOTH;
			c.insets=new Insets(3,3,3,3);
			c.gridx=1;
			c.gridy=1;
			mainPanel.add(getLabelTrack1(),c);
			c.gridy=2;
			mainPanel.add(getLabelTrack2(),c);
			c.gridy=3;
			mainPanel.add(getLabelTrack3(),c);
			c.weightx=1;
			c.gridx=2;
			c.gridy=1;
			mainPanel.add(getTextTrack1(),c);
			c.gridy=2;
			mainPanel.add(getTextTrack2(),c);
			c.gridy=3;
			mainPanel.add(getTextTrack3(),c);
			Border border=BorderFactory.createTitledBorder("MSR Track data");
			mainPanel.setBorder(border);
		}
		return mainPanel;	
	}
	
	/**
	 * One row per track, 1 to 3, and one column per error kind: labels in column 1, decode errors
	 * in column 2, missing start sentinel in column 3 and missing end sentinel in column 4. With
	 * HORIZONTAL fill, the buttons in one column all take that column's width.
	 */
	public JPanel getPanelErrorButtons()
	{
		if (panelErrorButtons==null)
		{
			panelErrorButtons=new JPanel();
			panelErrorButtons.setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.fill=GridBagConstraints.BOTH;
			c.insets=new Insets(3,3,3,3);
			c.anchor=GridBagConstraints.WEST;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.gridx=1;
			c.gridy=1;
			panelErrorButtons.add(getLabelErrorTrack1(),c);
			c.gridy=2;
			panelErrorButtons.add(getLabelErrorTrack2(),c);
			c.gridy=3;
			panelErrorButtons.add(getLabelErrorTrack3(),c);
			c.gridx=2;
			c.gridy=1;
			panelErrorButtons.add(getButtonErrorTrack1Decode(),c);
			c.gridy=2;
			panelErrorButtons.add(getButtonErrorTrack2Decode(),c);
			c.gridy=3;
			panelErrorButtons.add(getButtonErrorTrack3Decode(),c);
			c.gridx=3;
			c.gridy=1;
			panelErrorButtons.add(getButtonErrorTrack1NoStartSentinel(),c);
			c.gridy=2;
			panelErrorButtons.add(getButtonErrorTrack2NoStartSentinel(),c);
			c.gridy=3;
			panelErrorButtons.add(getButtonErrorTrack3NoStartSentinel(),c);
			c.gridx=4;
			c.gridy=1;
			panelErrorButtons.add(getButtonErrorTrack1NoEndSentinel(),c);
			c.gridy=2;
			panelErrorButtons.add(getButtonErrorTrack2NoEndSentinel(),c);
			c.gridy=3;
			panelErrorButtons.add(getButtonErrorTrack3NoEndSentinel(),c);
			c.weightx=1;
			Border border=BorderFactory.createTitledBorder("Generate MSR error events");
			panelErrorButtons.setBorder(border);
		}
		return panelErrorButtons;	
	}

	public JLabel getLabelTrack1()
	{
		if (labelTrack1==null)
		{
			labelTrack1=new JLabel();
			labelTrack1.setText("Track 1:");
		}
		return labelTrack1;
	}
	
	public JLabel getLabelTrack2()
	{
		if (labelTrack2==null)
		{
			labelTrack2=new JLabel();
			labelTrack2.setText("Track 2:");
		}
		return labelTrack2;
	}

	public JLabel getLabelTrack3()
	{
		if (labelTrack3==null)
		{
			labelTrack3=new JLabel();
			labelTrack3.setText("Track 3:");
		}
		return labelTrack3;
	}

	public JLabel getLabelErrorTrack1()
	{
		if (labelErrorTrack1==null)
		{
			labelErrorTrack1=new JLabel();
			labelErrorTrack1.setText("Track 1:");
		}
		return labelErrorTrack1;
	}
	
	public JLabel getLabelErrorTrack2()
	{
		if (labelErrorTrack2==null)
		{
			labelErrorTrack2=new JLabel();
			labelErrorTrack2.setText("Track 2:");
		}
		return labelErrorTrack2;
	}

	public JLabel getLabelErrorTrack3()
	{
		if (labelErrorTrack3==null)
		{
			labelErrorTrack3=new JLabel();
			labelErrorTrack3.setText("Track 3:");
		}
		return labelErrorTrack3;
	}
	
	public JTextField getTextTrack1()
	{
		if (textTrack1==null)
		{
			textTrack1=new JTextField();
			// A width of 30 columns makes this field's preferred width the largest in column 2;
			// the track 2 and 3 fields set no column count but, filling BOTH in the same column,
			// stretch to that same width.
			textTrack1.setColumns(30);
		}
		return textTrack1;
	}

	public JTextField getTextTrack2()
	{
		if (textTrack2==null)
		{
			textTrack2=new JTextField();
		}
		return textTrack2;
	}

	public JTextField getTextTrack3()
	{
		if (textTrack3==null)
		{
			textTrack3=new JTextField();
		}
		return textTrack3;
	}
	
}
