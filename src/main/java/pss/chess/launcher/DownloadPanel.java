/*
 * Shows a fixed-size splash panel that paints a background image from a resource file and holds
 * one centered status label with an animated loading icon. The panel's size comes from the
 * background image, or 400x100 when no image was loaded. Callers change the status through
 * setCurrentMessage, which also shows or hides the label. The constructor must load both images
 * before it styles the label and reads the panel size, since both steps use the loaded images.
 */
package pss.chess.launcher;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class DownloadPanel extends JPanel
{
	private Image m_backgroundImage = null;
	private ImageIcon m_loadingImage = null;
	private JLabel m_lblMessage = null;
	
	public DownloadPanel()
	{
		super();
		
		// Loading comes first because applyLabelStyle reads m_loadingImage and getPanelDimension
		// reads m_backgroundImage; in the other order the label gets no icon and the panel falls
		// back to 400x100.
		loadBackgroundImage();
		loadLoadingImage();
		
		GridBagConstraints c;
		this.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		
		// Instantiate component
		m_lblMessage = new JLabel("");
		
		// Apply style
		applyLabelStyle();
		m_lblMessage.setBorder(new CompoundBorder(null, new EmptyBorder(20, 20, 20, 20)));
		// The label stays hidden until setCurrentMessage receives non-null text, so the splash
		// starts with only the background.
		m_lblMessage.setVisible(false);
		
		// Message label
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(m_lblMessage, c);
		
		// Panel dimension
		Dimension d = getPanelDimension();
		// Setting preferred, minimum, maximum and current size to one value keeps the layout from
		// stretching or shrinking the panel away from the image size.
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setSize(d);
	}
	
	public void setCurrentMessage(String text)
	{
		m_lblMessage.setText(Utils.toHtml(text));
		// Only null hides the label; an empty string still leaves it visible, with just the icon.
		m_lblMessage.setVisible(text != null);
		this.validate();
		repaint();
	}
	
	private void loadBackgroundImage()
	{
		File f = Utils.getResourceFile("splash.jpg");
		if(f.exists())
		{
			try
			{
				m_backgroundImage = ImageIO.read(f);
			}
			catch(IOException e)
			{
				m_backgroundImage = null;
			}
		}
	}
	
	private void loadLoadingImage()
	{
		File f = Utils.getResourceFile("loading.gif");
		if(f.exists())
		{
			try
			{
				m_loadingImage = new ImageIcon(f.toURI().toURL());
			}
			catch(IOException e)
			{
				m_loadingImage = null;
			}
		}
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);	// clear the background
		
		if(m_backgroundImage != null)
		{
			// The image is drawn unscaled at the origin, which fills the panel exactly because
			// getPanelDimension sized the panel to that image.
			g.drawImage(m_backgroundImage, 0, 0, null);	// draw a background image
		}
	}

	public Dimension getPanelDimension()
	{
		// For example, a 600x300 splash image yields a 600x300 panel.
		if(m_backgroundImage != null)
			return new Dimension(m_backgroundImage.getWidth(null),	// width
								 m_backgroundImage.getHeight(null));	// height
		else
			return new Dimension(400, 100);
	}
	
	private void applyLabelStyle()
	{
		Font font = new Font("Arial Unicode MS", Font.BOLD, 11);
		m_lblMessage.setFont(font);
		m_lblMessage.setIcon(m_loadingImage);
		m_lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
		m_lblMessage.setOpaque(true);
		Utils.applyComponentOrientation(m_lblMessage);
		Utils.displayBox(m_lblMessage);
	}
}
