package com.dalralor.mhsj;

import com.dalralor.logger.Logger;
import com.dalralor.network.HttpRequest;
import com.dalralor.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Sends the crash reports that the game left in the "crash" folder of the resource directory.
 * A report the server took is deleted; one whose post failed stays for the next start.
 */
public class CrashReporter {
	private static final String kCrashUrl = "https://stats.example/crash.php";
	private final Logger logger = Logger.getLogger(CrashReporter.class);

	public void sendReports(String packageName, String versionName) {
		File[] reports = new File(FileUtil.getResourceDir(), "crash").listFiles();
		if (reports == null) {
			return;
		}
		for (File report : reports) {
			try {
				String body = "packname=" + URLEncoder.encode(packageName, "UTF-8")
						+ "&vname=" + URLEncoder.encode(String.valueOf(versionName), "UTF-8")
						+ "&report=" + URLEncoder.encode(read(report), "UTF-8");
				if (HttpRequest.sendPostRequest(kCrashUrl, body) != null) {
					logger.debug("crash report sent: " + report.getName());
					report.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			int count;
			while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
				offset += count;
			}
		} finally {
			in.close();
		}
		return new String(data, "UTF-8");
	}
}
