package com.galtenex.am.util.console;

 class MaskingThread extends Thread {
	private volatile boolean stop;
	private char echochar = '*';

	/**
	 * @param prompt
	 *            The prompt displayed to the user
	 */
	public MaskingThread(String prompt) {
		// The flag is true while masking runs; stopMasking sets it false, and volatile lets the
		// running thread see that change.
		stop = true;
		System.out.print(prompt);
	}

	/**
	 * Begin masking until asked to stop.
	 */
	public void run() {

		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			while (stop) {
				// The backspace overwrites the last typed character with the echo char.
				System.out.print("\b" + echochar);
				try {
					// attempt masking at this rate
					Thread.currentThread().sleep(1);
				} catch (InterruptedException iex) {
					// The interrupt status is restored before returning, so the caller can still
					// see it.
					Thread.currentThread().interrupt();
					return;
				}
			}
		} finally { // restore the original priority
			Thread.currentThread().setPriority(priority);
		}
	}

	/**
	 * Instruct the thread to stop masking.
	 */
	public void stopMasking() {
		this.stop = false;
	}
}
