/*
 * Stand-in for the spinner library's SpinningDialWaitIndicator (not served by any package
 * registry): a dial of twelve spokes turning over the middle of the frame while input is blocked.
 */
package net.sourceforge.furbelow.spinner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

public class SpinningDialWaitIndicator extends WaitIndicator {

	private static final int SPOKES = 12;

	public SpinningDialWaitIndicator(JFrame frame) {
		this(frame, new int[1]);
	}

	private SpinningDialWaitIndicator(JFrame frame, final int[] step) {
		super(frame, new JComponent() {
			private static final long serialVersionUID = 1L;
			private final Timer timer = new Timer(100, e -> {
				step[0] = (step[0] + 1) % SPOKES;
				repaint();
			});

			@Override
			public void setVisible(boolean visible) {
				super.setVisible(visible);
				if (visible) {
					timer.start();
				} else {
					timer.stop();
				}
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(new Color(255, 255, 255, 96));
				g2.fillRect(0, 0, getWidth(), getHeight());
				int r = Math.max(8, Math.min(getWidth(), getHeight()) / 10);
				g2.translate(getWidth() / 2, getHeight() / 2);
				g2.setStroke(new BasicStroke(Math.max(2, r / 5f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				for (int i = 0; i < SPOKES; i++) {
					int age = (step[0] - i + SPOKES) % SPOKES;
					g2.setColor(new Color(64, 64, 64, 255 - age * 200 / SPOKES));
					double a = 2 * Math.PI * i / SPOKES;
					g2.drawLine((int) (Math.cos(a) * r / 2), (int) (Math.sin(a) * r / 2), (int) (Math.cos(a) * r),
							(int) (Math.sin(a) * r));
				}
				g2.dispose();
			}
		});
	}
}
