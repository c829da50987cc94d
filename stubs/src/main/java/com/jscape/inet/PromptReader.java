// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet): not part of the vendor's API; the
// shared reading side of the SSH and Telnet session stand-ins. It reads a connected stream in a
// background thread, hands every chunk to the session's listeners and lets a caller wait until
// the text received since its last send matches a prompt.
package com.jscape.inet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromptReader implements Runnable {

	private final Reader reader;
	private final Consumer<String> onData;
	private final Runnable onClose;
	private final StringBuilder buffer = new StringBuilder();
	private boolean closed;
	private IOException failure;

	/**
	 * Text is decoded with the platform charset; TelnetSshConnection re-encodes its prompts on
	 * that assumption.
	 */
	public PromptReader(InputStream in, String name, Consumer<String> onData, Runnable onClose) {
		this.reader = new InputStreamReader(in, Charset.defaultCharset());
		this.onData = onData;
		this.onClose = onClose;
		Thread t = new Thread(this, name);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		char[] chunk = new char[4096];
		try {
			int n;
			while ((n = reader.read(chunk)) != -1) {
				String data = new String(chunk, 0, n);
				synchronized (this) {
					buffer.append(data);
					notifyAll();
				}
				onData.accept(data);
			}
		} catch (IOException e) {
			synchronized (this) {
				failure = e;
			}
		} finally {
			synchronized (this) {
				closed = true;
				notifyAll();
			}
			onClose.run();
		}
	}

	/** Drops what has been received and not yet consumed, so a wait only sees the reply to the next send. */
	public synchronized void discard() {
		buffer.setLength(0);
	}

	/**
	 * Waits until the received text contains the prompt (a regular expression searched anywhere in
	 * the text, or in it without its trailing blanks, when isRegex is set, else the literal string)
	 * and returns the text up to the end of the match. A timeout of 0 or less waits without limit.
	 */
	public synchronized String waitFor(String prompt, boolean isRegex, int timeout) throws IOException {
		Pattern pattern = isRegex ? Pattern.compile(prompt) : null;
		long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		while (true) {
			int end = -1;
			if (pattern != null) {
				// read as a terminal shows it: the blanks after a prompt, where the cursor waits, do
				// not count, so "\$$" finds bash's "$ "
				Matcher m = pattern.matcher(buffer);
				int shown = buffer.length();
				while (shown > 0 && (buffer.charAt(shown - 1) == ' ' || buffer.charAt(shown - 1) == '\t'))
					shown--;
				if (m.find() || m.region(0, shown).find())
					end = m.end();
			} else {
				int at = buffer.indexOf(prompt);
				if (at >= 0)
					end = at + prompt.length();
			}
			if (end >= 0) {
				String text = buffer.substring(0, end);
				buffer.delete(0, end);
				return text;
			}
			if (closed)
				throw new IOException("Connection closed while waiting for prompt \"" + prompt + "\""
						+ (failure != null ? ": " + failure.getMessage() : ""), failure);
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				throw new IOException("Timed out after " + timeout + "ms waiting for prompt \"" + prompt + "\"");
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for prompt \"" + prompt + "\"", e);
			}
		}
	}
}
