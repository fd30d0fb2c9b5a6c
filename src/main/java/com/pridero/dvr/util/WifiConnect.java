/*
 * Talks to a device found at the Wi-Fi network's DHCP server address on TCP port 6688. Each
 * request sends one command line and then reads the device's reply from the same socket.
 * connectToHost reads a single reply line and turns it into a Handler message code. saveVideo
 * streams the reply into a file under the "Carkuda" folder, and saveVideoFrame saves the reply as
 * a .jpg. In both cases the file name is taken from the command's second "*"-separated field and
 * checked by fileInRoot. Each public method turns Wi-Fi on if it is off, stores the server address
 * in a shared field, and does its network work on a new thread.
 */
package com.pridero.dvr.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiConnect {

	private Context context;
	/**
	 * Message codes sent to the caller's Handler. sendSocket also sends the literal 5 when it
	 * catches an exception, which is different from ERROR (0x15, i.e. 21).
	 */
	public static final int CONNECTED = 0x1111;
	public static final int ERROR = 0x15;
	public static final int VIDEOLIST = 0x16;
	public static final int VIDEOFRAME = 0x17;
	public static final int VIDEODOWN = 0x18;
	public static final int REFRESH = 0x19;
	public static final int QUERYSUCCESS = 0x1112;
	public static final int DELETESUCCESS = 0x1113;
	public static final int INSERTSUCCESS = 0x1114;

	/**
	 * Overwritten by every public call. The threads started by saveVideo and connectToHost read
	 * this field when they run, not when they are created.
	 */
	private String serverAddress;
	private final int PORT = 6688;
	private String rootPath;

	public WifiConnect(Context context) {
		// Only the last level, "Carkuda", is created, directly under the external storage root.
		rootPath = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Carkuda";
		this.context = context;
		File file = new File(rootPath);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 *
	 * 保存视频帧
	 *
	 */
	public void saveVideoFrame(final Handler handler, final String content) {
		// 获取wifi服务
		WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifimanage.isWifiEnabled()) {
			wifimanage.setWifiEnabled(true);
		}
		DhcpInfo dhcpinfo = wifimanage.getDhcpInfo();
		serverAddress = intToIp(dhcpinfo.serverAddress);

		// sendSocketForPic starts its own thread, so this outer thread ends as soon as it has
		// handed off the work.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendSocketForPic(serverAddress, handler, content);
			}
		}).start();
	}

	private void sendSocketForPic(final String address, final Handler handler, final String content) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Socket socket = null;
				BufferedWriter out = null;
				try {
					socket = new Socket(address, PORT);
					InputStream is = socket.getInputStream();
					out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					out.write(content + System.getProperty("line.separator"));
					out.flush();
					// The command must contain a "*". Its second field names the clip, and ".mp4"
					// is swapped for ".jpg". For example, "frame*clip.mp4" saves Carkuda/clip.jpg.
					// This Handler is never sent a message.
					saveBitmapToFile(is, fileInRoot(content.split("\\*")[1].replace(".mp4", ".jpg")).getPath());

					out.close();
					socket.close();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 *
	 * 下载视频
	 *
	 */
	public void saveVideo(final Handler handler, final String content) {
		// 获取wifi服务
		WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifimanage.isWifiEnabled()) {
			wifimanage.setWifiEnabled(true);
		}
		DhcpInfo dhcpinfo = wifimanage.getDhcpInfo();
		serverAddress = intToIp(dhcpinfo.serverAddress);

		new Thread(new Runnable() {
			Socket socket;
			BufferedInputStream bis = null;
			BufferedWriter out = null;

			@Override
			public void run() {
				try {
					socket = new Socket(serverAddress, PORT);
					bis = new BufferedInputStream(socket.getInputStream());
					out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					out.write(content + System.getProperty("line.separator"));
					out.flush();
					// Blocks until the device closes its side of the socket, because downVideo
					// reads until the stream ends.
					downVideo(bis, content);
					// Sent only when the whole reply was saved; a failed connection or download
					// sends ERROR instead.
					handler.sendEmptyMessage(VIDEODOWN);
					socket.close();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR);
				}finally {
					try {
						if (bis != null)
							bis.close();
						if (out != null)
							out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void downVideo(BufferedInputStream bis, String content) throws IOException {
		FileOutputStream fos = null;
		File f = null;
		try {
			// Uses the command's second "*"-separated field as the name. For example, "down*a.mp4"
			// writes Carkuda/a.mp4 and replaces any file already there.
			f = fileInRoot(content.split("\\*")[1]);
			fos = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				Log.e("msg", new String(buffer, "utf-8") + "----");
				fos.flush();
			}
		} catch (IOException e) {
			// A partly written file is removed, so it is not played as a whole video later.
			if (f != null)
				f.delete();
			throw e;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 连接服务器获取数据
	 */
	public void connectToHost(final Handler handler, final String content) {
		// 获取wifi服务
		WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifimanage.isWifiEnabled()) {
			wifimanage.setWifiEnabled(true);
		}
		DhcpInfo dhcpinfo = wifimanage.getDhcpInfo();
		serverAddress = intToIp(dhcpinfo.serverAddress);
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendSocket(serverAddress, handler, content);
			}
		}).start();
	}

	/**
	 * Takes the lowest byte as the first octet. For example, 0x0101A8C0 gives 192.168.1.1.
	 */
	private String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * Canonicalizes both the root and the resolved path, then requires the resolved path to begin
	 * with the root plus a separator. This rejects "../x.mp4", a sibling folder such as
	 * "Carkuda2/x", and names like "" or "." that resolve to the root itself.
	 */
	private File fileInRoot(String name) throws IOException {
		File base = new File(rootPath).getCanonicalFile();
		File f = new File(base, name).getCanonicalFile();
		if (!f.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	private void sendSocket(String address, Handler handler, String content) {
		Socket socket = null;
		InputStream is = null;
		BufferedReader in = null;
		OutputStream os = null;
		BufferedWriter out = null;
		MyLog.e("msg", "------------");

		try {
			socket = new Socket(address, PORT);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(is));
			out = new BufferedWriter(new OutputStreamWriter(os));

			String outMsg = content + System.getProperty("line.separator");
			MyLog.e("msg", "outmsg==" + outMsg);
			out.write(outMsg);
			out.flush();
			// readLine returns null when the device closes without a line. That turns into "null"
			// plus a separator, which matches none of the keywords below and so produces ERROR.
			// The separator is appended so the text stored in the Bundle keeps its line ending.
			String inMsg = in.readLine() + System.getProperty("line.separator");
			// The checks run in order and the first match wins. For example, a reply containing
			// both "OK" and "files" sends CONNECTED.
			if (inMsg.contains("OK")) {
				handler.sendEmptyMessage(CONNECTED);
			} else if (inMsg.contains("type")) {
				Message msg = new Message();
				msg.what = QUERYSUCCESS;
				Bundle bundle = new Bundle();
				bundle.putString("data", inMsg);
				msg.setData(bundle);
				handler.sendMessage(msg);

			} else if (inMsg.contains("delete")) {
				handler.sendEmptyMessage(DELETESUCCESS);

			} else if (inMsg.contains("insert")) {
				handler.sendEmptyMessage(INSERTSUCCESS);

			} else if (inMsg.contains("files")) {// 视频列表信息
				Message msg = new Message();
				msg.what = VIDEOLIST;
				Bundle bundle = new Bundle();
				bundle.putString("data", inMsg);
				msg.setData(bundle);
				handler.sendMessage(msg);

			} else {
				handler.sendEmptyMessage(ERROR);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(5);
			e.printStackTrace();
		} finally {
			try {
				if (socket != null)
					socket.close();
				if (is != null)
					is.close();
				if (in != null)
					in.close();
				if (os != null)
					os.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the stream until the device closes it. Unlike downVideo, a failure here is only
	 * logged, and whatever was already written stays on disk.
	 */
	private void saveBitmapToFile(InputStream is, String path) {

		FileOutputStream fos = null;
		BufferedInputStream bis = null;

		try {

			bis = new BufferedInputStream(is);
			fos = new FileOutputStream(path);
			fos.flush();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				if (bis != null)
					bis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
