package org.renvaren.app.builder.dictionary.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/** A small indeterminate progress dialog that runs a {@link Task} off
 * the EDT (on a {@link SwingWorker} background thread) while keeping
 * the Swing UI responsive, and returns the task's result. Task
 * progress can be reported through a message consumer supplied to the
 * task. */
public final class TaskProgressDialog extends JDialog {

	/** A task whose result is returned, and which can be reported as it
	 * progresses. */
	public interface Task<T> {
		T run(Consumer<String> progress) throws Exception;
	}

	/**
	 * Minimum width in pixels; the packed width is used when it is larger.
	 */
	private static final int WIDTH = 440;

	private final JLabel mLblMessage = new JLabel(" "); //$NON-NLS-1$

	private Object mResult;

	private Exception mError;

	private TaskProgressDialog(Window owner, String title, String message) {
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window is ignored, so the dialog goes away only when the task ends.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(new EmptyBorder(16, 16, 16, 16));
		mLblMessage.setText(message);
		panel.add(mLblMessage, BorderLayout.NORTH);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.CENTER);
		setContentPane(panel);
		pack();
		setSize(new Dimension(Math.max(WIDTH, getWidth()), getHeight()));
		setLocationRelativeTo(owner);
	}

	/** Runs {@code task} off the EDT while showing a progress dialog,
	 * and returns the task's result. Any exception thrown by the task
	 * is rethrown. */
	@SuppressWarnings("unchecked")
	public static <T> T run(Window owner, String title, String message,
			Task<T> task) throws Exception {
		TaskProgressDialog dialog = new TaskProgressDialog(owner, title, message);
		SwingWorker<T, String> worker = new SwingWorker<>() {
			@Override
			protected T doInBackground() throws Exception {
				// Each progress message is published to the EDT, where process() shows it.
				return task.run(command -> publish(command));
			}

			@Override
			protected void process(List<String> messages) {
				// Messages can arrive in batches; only the newest one is shown.
				dialog.mLblMessage.setText(messages.get(messages.size() - 1));
			}

			@Override
			protected void done() {
				try {
					dialog.mResult = get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					dialog.mError = e;
				} catch (ExecutionException e) {
					// An Exception cause is unwrapped so callers see what the task threw; other
					// causes keep the ExecutionException.
					dialog.mError = e.getCause() instanceof Exception
							? (Exception) e.getCause() : e;
				}
				// Disposing the modal dialog makes setVisible(true) in run() return.
				dialog.dispose();
			}
		};
		worker.execute();
		// Blocks here because the dialog is application modal, until done() disposes it; the
		// result and error are read only after that.
		dialog.setVisible(true);
		if (dialog.mError != null) {
			throw dialog.mError;
		}
		return (T) dialog.mResult;
	}
}
