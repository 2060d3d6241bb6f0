package com.callador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.ReplacementServer;

/**
 * Test data: a replacement server on a folder of its own, zips of stored entries, and what the
 * engine prints.
 */
public class Fixtures {

	private static final PrintStream ORIGINAL_OUT = System.out;

	public final File folder;
	public final ReplacementServer server;
	public final int port;
	public final String url;

	/** A replacement server on a new folder, with the points of interest that stubs/ ships. */
	public Fixtures() throws IOException {
		folder = Files.createTempDirectory("served").toFile();
		server = new ReplacementServer(folder, new File("stubs/server/places.tsv"));
		port = server.start(0);
		url = "http://127.0.0.1:" + port + "/";
	}

	/** Points the fixed hosts the app names (Wikipedia, Google) at this server, as its proxy. */
	public void proxyFixedHosts() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Stops the server and drops the proxy settings. */
	public void stop() throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Writes a file into the served folder; the content is UTF-8 text. */
	public File serve(String path, String content) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A zip whose entries are stored, not deflated: name, content, name, content… */
	public static void storedZip(File zip, String... namesAndContents) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry(namesAndContents[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
		}
	}

	/** From now on System.out, where the engine prints, is also kept in the buffer returned. */
	public static ByteArrayOutputStream captureOut() {
		final ByteArrayOutputStream kept = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				ORIGINAL_OUT.write(b);
				synchronized (kept) {
					kept.write(b);
				}
			}
		}, true));
		return kept;
	}
}
