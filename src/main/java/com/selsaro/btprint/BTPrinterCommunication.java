/*
 * Turns a tag-marked string into a printer byte stream and sends it over a Bluetooth RFCOMM
 * socket. connect opens the socket and its streams, which sit in static fields, so every instance
 * shares one connection and parseText only reaches the printer after a successful connect.
 * parseText walks the string tag by tag, looks each tag up in mMap to pick a byte sequence, and
 * positions and wraps table cell text. It then hands the buffer to sendPrintData, which writes it
 * and posts code 200 or 300 to mHandler, and mHandler reports the outcome to MainActivity.
 */
package com.selsaro.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsaro.FoodBeverage.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BTPrinterCommunication {

	private static final UUID mUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Static, so one socket is shared by all instances; connect and disconnect replace or clear
	 * it.
	 */
	private static BluetoothSocket mBTSocket;
	private static DataOutputStream mOutputStream;
	private static DataInputStream mInputStream;
	/**
	 * Maps trimmed tag text to a case number for the switch in parseText and is filled once by the
	 * constructor. Codes 20, 21 and 27 have no case and emit nothing.
	 */
	private Map<String, Integer> mMap = new HashMap<String, Integer>();

	public BTPrinterCommunication() {
		initMap();
	}

	/**
	 * 连接设备
	 */
	public synchronized boolean connect(String mac) {
		// 获得本地蓝牙适配器
		boolean resultFlag = false;
		// A connection still open is closed first, so its socket and streams are not left open.
		disconnect();
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter == null) {
			return false;
		}

		// 获得远程设备
		BluetoothDevice btDevice = blueadapter.getRemoteDevice(mac);
		// If socket creation fails, mBTSocket stays null because disconnect cleared it, so
		// mBTSocket.connect() below throws and the catch returns false.
		try {
			// 创建Socket
			mBTSocket = btDevice.createRfcommSocketToServiceRecord(mUuid);
		} catch (IOException e) {
		}

		// 取消搜索设备
		blueadapter.cancelDiscovery();

		// 连接socket
		try {
			// Blocks until the link is up or fails; any failure here tears down the partial
			// connection through disconnect and leaves resultFlag false.
			mBTSocket.connect();
			mOutputStream = new DataOutputStream(mBTSocket.getOutputStream());
			mInputStream = new DataInputStream(mBTSocket.getInputStream());
			resultFlag = true;
		} catch (Exception e) {
			disconnect();
		}
		return resultFlag;
	}

	/**
	 * 断开连接
	 * 
	 */
	public void disconnect() {
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
			if (mBTSocket != null) {
				mBTSocket.close();
				mBTSocket = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 发送物理打印数据
	 */
	public void sendPrintData(byte[] data) {
		if (mOutputStream != null) {
			try {
				Log.d("data", data.toString());
				mOutputStream.write(data, 0, data.length);
				mOutputStream.flush();
				// Code 200 reports success to MainActivity. Code 300 reports a failure: no open
				// stream, a failed write (which also disconnects) or text that could not be parsed.
				mHandler.sendEmptyMessage(200);
			} catch (IOException e) {
				disconnect();
				mHandler.sendEmptyMessage(300);
			}
		} else {
			mHandler.sendEmptyMessage(300);
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates this object; that thread needs a Looper, and MainActivity.getPrintInfo runs on it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 200) {
				MainActivity.getPrintInfo(true);
			} else if (msg.what == 300) {
				MainActivity.getPrintInfo(false);
			}

		}

	};

	/**
	 * Each pass of the loop reads one tag between '<' and '>', emits its bytes, then handles the
	 * text up to the next '<'. Nothing is sent if the string has no '<'. Text after the last tag
	 * is never emitted, because the loop stops when no further '<' follows.
	 */
	public void parseText(String str) {
		// 打印字符串转码后的缓存：每个字符最多产生4字节（1字宽的折行列里，2字节GBK加回车换行），
		// 分隔线等标签产生的字节也少于其字符数的4倍
		byte[] parsedData = new byte[str.length() * 4 + 128];
		// 数组下标
		int point = 0;
		// Index of the '<' that opens the current tag.
		int tail = 0;
		// 下一段文字前是否需要设置绝对打印位置
		int num = 0;
		// 当前列的宽度
		int offsetlen = 0;
		// 当前列的起始位置
		int tdlen = 0;
		// 表格行已开启，第一列尚未处理
		int tableRow = 0;
		// 折行后留到行尾再打印的行数
		int restLines = 0;
		// Overflow text of a wrapped first cell, printed one line at a time when </tr> arrives;
		// width is that line length in characters.
		String beatdata = null;
		int width = 0;

		// 查找第一个格式化标签
		tail = str.indexOf('<');
		if (tail == -1) {
			return;
		}

		// 打印字符串进入行模式
		parsedData[point++] = 0x1b;
		parsedData[point++] = 0x40;

		parsedData[point++] = 0x1c;
		parsedData[point++] = 0x26;

		try {
			while (true) {
				int pointbegin = tail + 1;
				int pointend = str.indexOf('>', pointbegin);
				if (pointend == -1) {
					break;
				}
				String cmd = str.substring(pointbegin, pointend);
				cmd = cmd.trim();
				// A tag such as td40 carries its column width; a bare td has no number, parseInt
				// throws, and the width defaults to 50. The code 100 matches no case.
				if (cmd.length() > 1 && cmd.substring(0, 2).equals("td")) {
					try {
						offsetlen = Integer.parseInt(cmd.substring(2));
					} catch (Exception e) {
						offsetlen = 50;
					}
					// After <tr>, the first td only records its width as the start of the next
					// column; later tds set num so their text gets an absolute position.
					if (tableRow == 0) {
						num = 1;
					} else {
						tdlen = offsetlen;
					}
					pointbegin = 100;
				} else if (cmd.length() > 0) {
					try {
						// For an unknown tag, get returns null, unboxing throws, and the code
						// falls to 100, so the tag emits nothing.
						pointbegin = mMap.get(cmd);
					} catch (Exception e) {
						pointbegin = 100;
					}
				} else {
					pointbegin = 100;
				}

				switch (pointbegin) {
				// 大号字体
				case 1:
					parsedData[point++] = 0x1d;
					parsedData[point++] = 0x21;
					parsedData[point++] = 0x01;
					break;
				// 加宽字体
				case 2:
					parsedData[point++] = 0x1d;
					parsedData[point++] = 0x21;
					parsedData[point++] = 0x10;
					break;
				// 大号加宽字体
				case 3:
					parsedData[point++] = 0x1d;
					parsedData[point++] = 0x21;
					parsedData[point++] = 0x11;
					break;
				// 分隔线
				case 4:
					// 存入字符串缓存数组
					byte[] bytes = "--------------------------------".getBytes("GBK");
					for (int i = 0; i < bytes.length; ++i) {
						parsedData[point++] = bytes[i];
					}
					break;
				// 左对齐
				case 5:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0x00;
					break;
				// 右对齐
				case 6:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0x02;
					break;
				// 居中对齐
				case 7:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0x01;
					break;
				// 加粗字体
				case 8:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x45;
					parsedData[point++] = 0x01;
					break;
				// 换行
				case 9:
					parsedData[point++] = 0x0D;
					parsedData[point++] = 0x0A;

					break;
				// 连接线
				case 10:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0x01;

					// 存入字符串缓存数组
					bytes = "**********".getBytes("GBK");
					for (int i = 0; i < bytes.length; ++i) {
						parsedData[point++] = bytes[i];
					}
					break;

				// 恢复正常字体
				case 11:
				case 12:
				case 13:
					parsedData[point++] = 0x1d;
					parsedData[point++] = 0x21;
					parsedData[point++] = 0x00;

					break;

				case 14:
				case 15:
				case 16:
					break;
				// 取消加粗
				case 17:
					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x45;
					parsedData[point++] = 0x00;

					break;

				case 18:// 表格开启

					parsedData[point++] = 0x1B;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0;
					tableRow = 1;
					break;

				case 19:// 表格关闭
					parsedData[point++] = 0x0D;
					parsedData[point++] = 0x0A;
					// 打印折行后余下的内容
					while (restLines > 0) {
						// Each pass prints one width-sized slice of beatdata and removes it, and
						// the last pass prints whatever remains; for example, 4 leftover
						// characters with restLines 1 print on one line.
						bytes = beatdata.getBytes("GBK");
						if (restLines > 1) {
							bytes = beatdata.substring(0, width).getBytes("GBK");
							beatdata = beatdata.substring(width);// 将剩余的存回去
						}

						for (int i = 0; i < bytes.length; ++i) {
							parsedData[point++] = bytes[i];
						}
						parsedData[point++] = 0x0D;
						parsedData[point++] = 0x0A;
						restLines--;
					}
					// Resets the wrap state so the next row starts without leftover text.
					beatdata = null;
					tdlen = 0;
					width = 0;
					restLines = 0;
					break;
				case 22:// 连接线结束
					// 存入字符串缓存数组
					bytes = "**********".getBytes("GBK");
					for (int i = 0; i < bytes.length; ++i) {
						parsedData[point++] = bytes[i];
					}
					parsedData[point++] = 0x0D;
					parsedData[point++] = 0x0A;

					parsedData[point++] = 0x1b;
					parsedData[point++] = 0x61;
					parsedData[point++] = 0x00;
					break;

				case 24:
					parsedData[point++] = 0x1D;
					parsedData[point++] = 0x68;
					parsedData[point++] = 0x3C;

					parsedData[point++] = 0x1D;
					parsedData[point++] = 0x6B;
					parsedData[point++] = 0x02;
					break;
				case 25:
					parsedData[point++] = 0;
					break;
				case 26:
					parsedData[point++] = 32;
					break;
				default:
					break;

				}

				int pointfrontbegin = pointend + 1;

				int pointfrontend = str.indexOf('<', pointfrontbegin);

				if (pointfrontend == -1) {
					break;
				}

				// Text between this tag and the next is trimmed; blank text adds no bytes and
				// leaves num set for the next non-blank text.
				String datas = str.substring(pointfrontbegin, pointfrontend);
				datas = datas.trim();// 去掉首尾空格

				if (datas.length() != 0) {
					byte[] data = datas.getBytes("GBK");

					if (num != 0) {// 设置本列的绝对打印位置
						parsedData[point++] = 0x1b;
						parsedData[point++] = 0x24;
						int tab;
						// Centres the cell as half the free space in the column plus the column's
						// start. Numbers count 12 units per character and other text 24. Example:
						// offsetlen 50, tdlen 0 and "12.5" give 192/12=16, 16-4=12, 12*12/2=72, so
						// tab is 72; "Rice" gives 192/24=8, 8-4=4, 4*24/2=48.
						if (isNumber(datas)) {
							tab = (int) (offsetlen * 3.84) / 12 - datas.length();
							tab = tab * 12 / 2;
							tab += (int) (tdlen * 3.84 / 24.0) * 24;
						} else {
							tab = (int) (offsetlen * 3.84) / 24 - datas.length();
							tab = tab * 24 / 2;
							tab += (int) (tdlen * 3.84 / 24.0) * 24;
						}
						tdlen += offsetlen;
						// The position goes out low byte first, then high byte; for example, tab
						// 300 gives 44 and then 1.
						parsedData[point++] = (byte) (tab % 256 & 255);
						parsedData[point++] = (byte) (tab / 256 & 255);
						num = 0;
					}

					if (tableRow != 0) {// 超出列宽时折行
						// Only the first cell after <tr> reaches here, since tableRow is cleared
						// below. Example: offsetlen 50 gives width 8, and 20 characters give
						// wordline 3, beatlen 1 and restLines 1. Characters 1-8 print now, 9-16
						// print in the loop after this block, and 17-20 go to beatdata for </tr>.
						width = (int) (offsetlen * 3.84 / 24.0);
						int wordline = (datas.length() + width - 1) / width;

						if (wordline > 1) {
							data = datas.substring(0, width).getBytes("GBK");
							// 前一半的行立即打印，其余留到行尾
							int beatlen = (wordline - 1) / 2;
							restLines = wordline - (beatlen + 1);
							while (beatlen > 0) {
								for (int i = 0; i < data.length; ++i) {
									parsedData[point++] = data[i];
								}
								parsedData[point++] = 0x0D;
								parsedData[point++] = 0x0A;
								beatlen--;
								datas = datas.substring(width);
								data = datas.substring(0, width).getBytes(
										"GBK");
							}
							beatdata = datas.substring(width);// 将剩余的存回去
						} else {
							restLines = 0;
						}
						tableRow = 0;
					}

					for (int i = 0; i < data.length; ++i) {
						parsedData[point++] = data[i];
					}

				}
				tail = pointfrontend;

			}

			// Three line feeds end the output; only the bytes actually written are then copied out
			// and sent.
			parsedData[point++] = 0x0D;
			parsedData[point++] = 0x0A;
			parsedData[point++] = 0x0D;
			parsedData[point++] = 0x0A;

			parsedData[point++] = 0x0D;
			parsedData[point++] = 0x0A;

			sendPrintData(Arrays.copyOf(parsedData, point));
		} catch (Exception e) {
			// Any exception, such as a buffer overrun, a bad substring index or an encoding
			// failure, reports failure and sends nothing.
			mHandler.sendEmptyMessage(300);
		}
	}

	/**
	 * Accepts digits, '-' and '.' only; text that passes is positioned with the narrower 12-unit
	 * characters.
	 */
	private boolean isNumber(String value) {
		int length = value.length();
		if (value == null || length == 0) {
			return false;
		} else {
			for (int i = 0; i < length; ++i) {
				char data = value.charAt(i);
				if ((data > '9' || data < '0') && data != '-' && data != '.') {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Keys must match trimmed tag text exactly, including the slash in br/ and dividing/.
	 */
	private void initMap() {
		mMap.put("dh", 1);
		mMap.put("dw", 2);
		mMap.put("dwh", 3);
		mMap.put("dividing/", 4);
		mMap.put("left", 5);
		mMap.put("right", 6);
		mMap.put("middle", 7);
		mMap.put("bold", 8);
		mMap.put("br/", 9);
		mMap.put("joint", 10);
		mMap.put("/dh", 11);
		mMap.put("/dw", 12);
		mMap.put("/dwh", 13);
		mMap.put("/left", 14);
		mMap.put("/right", 15);
		mMap.put("/middle", 16);
		mMap.put("/bold", 17);
		mMap.put("tr", 18);
		mMap.put("/tr", 19);
		mMap.put("td", 20);
		mMap.put("/td", 21);
		mMap.put("/joint", 22);
		mMap.put("barcode", 24);
		mMap.put("/barcode", 25);
		mMap.put("space", 26);
		mMap.put("/space", 27);

	}
}
