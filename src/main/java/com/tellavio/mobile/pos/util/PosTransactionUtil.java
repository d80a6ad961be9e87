/*
 * Drives one exchange with the POS device and, for some operations, with the remote host, and
 * reports every outcome to the UI as an integer "result" in a Handler message. sendPospResultToPos
 * sends a frame to the device. On a "00" reply it either finishes locally, storing reply data in
 * the application object or ParentActivity fields, or hands the reply to sendToServer.
 * sendToServer forwards the payload over a socket, waits for a length-prefixed answer and gives it
 * to unpackPosResponse for the device to process. opCode 10 instead streams an asset file through
 * installBinFile. setPosTimeout runs before each device call.
 */
package com.tellavio.mobile.pos.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lib.pos.device.PosDevice;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.domain.ChunkBuffer;
import com.tellavio.mobile.util.HttpHelper;
import com.tellavio.mobile.util.InputValidator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class PosTransactionUtil {
	/**
	 * These three statics are written only by the opCode 8 branch and hold "" until then. Every
	 * caller shares them.
	 */
	public static String tag9F03Value = "";
	public static String tag9F02Value = "";
	public static String tag9F30Value = "";
	/**
	 * 给POS发送组包，并返回结果
	 * @param ctx
	 * @param opCode 操作代码
	 * @param handler 主线程
	 * @param orginData 发给POS组包的原始数据
	 * @param pos 已经创建好的POS设备
	 */
	public static void sendPospResultToPos(Context ctx , int opCode , Handler handler , byte[] orginData , PosDevice pos){
		// 把拼接好的数据传给下位机
		byte[] posReply = new byte[256] ;
		// Any exception below is turned into result -1000. This includes a NumberFormatException
		// from a non-numeric result code, or a failed copy when a reported length runs past the
		// 256-byte reply buffer.
		try {
			Log.i("pack", "发送组包------:"+new String(orginData));
			Log.i("pack", "发给pos机组包数据："+CommonUtil.bytesToHex(orginData));
			// The timeout depends on the operation, so it must be set before transmit; for
			// example, it is 5 for opCode 8 and 150 for opCode 11.
			setPosTimeout(pos , opCode) ;
			int transmitResult = pos.transmit(orginData, posReply);// 结果码
			// A non-zero transmit result is passed straight to the handler as the result code.
			if (transmitResult == 0) {

				String resultCode = CommonUtil.readPrefixString(posReply);// 返回本次交易结果
				Log.i("pack", "组包结果:"+resultCode);
				if (resultCode.equals("00")) {// 返回码==00成功

					if (opCode == 9) {
						sendResultToHome(handler, 29, "d");
					}else if (opCode == 8) {// 解析TLV数据
						// The payload starts at offset 4, and its length is read by
						// readBigEndianShort. With a 256-byte buffer, only lengths up to 252 can
						// be copied.
						int dataLengthPosp = CommonUtil
								.readBigEndianShort(posReply);// 返回的数据长度
						Log.i("pack", "数据长度:" + dataLengthPosp);
						byte[] resultData = new byte[dataLengthPosp];
						System.arraycopy(posReply, 4, resultData, 0,
								dataLengthPosp);
						List<ChunkBuffer> chunkList = TlvCodec
								.parseTlv(resultData);

						// The parsed TLV values go onto the shared application object. Later
						// operations read the session token, sign key, terminal and merchant
						// numbers, reversal flag and bind code from there.
						ElecPaymentApplicatoin application = ElecPaymentApplicatoin
								.getInstance();

						String sessionKey = new String(TlvCodec
								.findTlvValue(TlvTags.tag9F2B, chunkList));
						application.setSessionToken(sessionKey);
						String signKey = new String(TlvCodec.findTlvValue(
								TlvTags.tagSignKey, chunkList));

						String terminalNo = new String(TlvCodec.findTlvValue(
								TlvTags.tag9F2F, chunkList));
						
						tag9F02Value = new String(TlvCodec.findTlvValue(
								TlvTags.tag9F02, chunkList));
						

						tag9F30Value = new String(TlvCodec.findTlvValue(
								TlvTags.tag9F30, chunkList));
						tag9F03Value = new String(TlvCodec.findTlvValue(
								TlvTags.tag9F03, chunkList));
						// The bind code is kept as lowercase hex. The other values are decoded as
						// text with the platform default charset.
						String bindCode = toHexString(TlvCodec.findTlvValue(
								TlvTags.tag9F31, chunkList));
						
						application.setSignKey(signKey);
						application.setTerminalNo(terminalNo);
						application.setMerchantNo(new String(TlvCodec.findTlvValue(
								TlvTags.MERCHANT_NO, chunkList)));
						application.setReversalFlag(new String(TlvCodec.findTlvValue(
								TlvTags.REVERSAL_FLAG, chunkList)));
						application.setBindCode(bindCode);
						sendResultToHome(handler, 28,
								"f");
					}else if (opCode == 10) {//安装程序
						if (!CommonUtil.isExternalStorageMounted()) {// 未插入SD卡
							sendResultToHome(handler,
									-4, "e");
						}else{
							//安装BIN文件
							int dataLengthPosp = CommonUtil.readBigEndianShort(posReply);
							Log.i("pack", "安装数据长度:"+dataLengthPosp);
							// The copied bytes are only parsed and logged by installBinFile; the
							// file actually sent comes from the app's assets.
							byte[] sendToPos = new byte[dataLengthPosp];
							System.arraycopy(posReply, 4, sendToPos, 0 , dataLengthPosp);
							Log.i("pack", "已安装数据："+CommonUtil.bytesToHex(sendToPos));
							installBinFile(handler, pos, sendToPos);
						}
					}else if (opCode == 11) {
						sendResultToHome(handler, 31, "g");
					}
					else if (opCode == 24) {
						Log.i("TLVPackage", "成功了！！！！");
						sendResultToHome(handler, 44, "h");
					}
				else if (opCode == 16) {
						Log.i("phone", CommonUtil.bytesToHex(posReply));
					      Log.i("phone", new String(posReply));
					  ParentActivity.pendingPhone = "";
					  // Bytes 4 to 23 are decoded and reduced to their digits, so padding and
					  // separators drop out before the phone check. If the check fails, the field
					  // is cleared again.
					  ParentActivity.pendingPhone = stripNonDigits(new String(posReply, 4, 20));
					      Log.i("phone", "----" + stripNonDigits(new String(posReply, 4, 20)));
					      Log.i("phone",ParentActivity.pendingPhone);
					      if (InputValidator.isPhoneNumber(ParentActivity.pendingPhone.trim())){
					    	  sendResultToHome(handler, 16, "i");
					      }else{
					    	  ParentActivity.pendingPhone = "";
					    	  sendResultToHome(handler, 17, "j");
					      }
				}else if (opCode == 17) {
					// opCode 17 only logs the reply; no result message is sent for it.
					Log.i("phone", CommonUtil.bytesToHex(posReply));
				      Log.i("phone", new String(posReply));
				      Log.i("phone", "----" + stripNonDigits(new String(posReply, 4, 20)));
				      }else if (opCode == 18) {
					Log.i("phone", CommonUtil.bytesToHex(posReply));
				      Log.i("phone", new String(posReply));
				      Log.i("phone", "----" + stripNonDigits(new String(posReply, 4, 20)));
				      sendResultToHome(handler, 38, "k");
				      }else if (opCode == 19) {
				      ParentActivity.verifyCode = "";
				      // The verification code and the card password are taken the same way as the
				      // phone number, from 20 bytes at offset 4, but are stored without any
				      // further check.
				      ParentActivity.verifyCode = stripNonDigits(new String(posReply, 4, 20));
				      sendResultToHome(handler, 39, "l");
				      }else if (opCode == 20) {
				      ParentActivity.cardPassword = "";
				      ParentActivity.cardPassword = stripNonDigits(new String(posReply, 4, 20));
				      sendResultToHome(handler, 40, "m");
					} else {
						// Every other opCode with a "00" reply needs the host, so the device reply
						// is forwarded unchanged.
						Log.i("posp", "--需要请求posp--");
						sendToServer(ctx, opCode, handler, posReply, pos);
					}
				}
				// 返回码==其他
				else
				{
					// "01" maps to an operation-specific code only for opCodes 10, 11, 3 and 0.
					// "08" maps to -6 for any operation, and any other failure on opCode 24
					// becomes 45.
					if (resultCode.equals("01")&& opCode == 10) {
						sendResultToHome(handler, -3, "p");
					} else if (resultCode.equals("01")&& opCode == 11) {
						sendResultToHome(handler, -9, "o");
					} else if (resultCode.equals("01")&& opCode == 3) {
						Log.i("OPERATE_REVOKE", resultCode);
						sendResultToHome(handler, -17, "n");
					} else if (resultCode.equals("01")&& opCode == 0) {
						sendResultToHome(handler, -20, "q");
					} else if (resultCode.equals("08")) {
						sendResultToHome(handler, -6, "r");
					} else if(opCode == 24){
						sendResultToHome(handler, 45, "s");
					} else {
						// Otherwise the two-character code itself becomes the result; for example,
						// "05" gives 5.
						Log.i("posp", "resultCode........操作成功...00以外的.........：" + Integer.parseInt(resultCode));
						sendResultToHome(handler, Integer.parseInt(resultCode), "t");
					}
				}
			}
			else{
				Log.i("posp", "resultCode...........00以外的.........：" + transmitResult);
				sendResultToHome(handler, transmitResult, "x");
			}
		} catch (Exception e) {
			sendResultToHome(handler, -1000, "y");
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the characters '0' to '9' (codes 48 to 57), in their original order. For example,
	 * "a1b2 3" gives "123", and an empty input gives "".
	 */
	public static String stripNonDigits( final String input ){
	    final StringBuilder sb = new StringBuilder(
	            input.length());
	    for(int i = 0; i < input.length(); i++){
	        final char c = input.charAt(i);
	        if(c > 47 && c < 58  ){
	            sb.append(c);
	        }
	    }
	    return sb.toString().trim();
	}

	/**
	 * Writes each byte as two lowercase hex digits, padding with a leading zero, so {0x0A, 0xFF}
	 * gives "0aff". A null or empty array returns null, not "".
	 */
	public static String toHexString(byte[] b){
        StringBuffer buffer = new StringBuffer("");
        if (b == null || b.length <= 0)
                return null;
        for (int i = 0; i < b.length; i++){
                int v = b[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2)
                        buffer.append(0);
                buffer.append(hv);
        }
        return buffer.toString();
    }

	/**
	 * 执行安装程序
	 * @param handler 主线程
	 * @param pos POS设备
	 * @param streamData 含有长度的数据
	 */
	private static void installBinFile(Handler handler , PosDevice pos , byte[] streamData){
		// Each process call sends the device one chunk of up to 4000 bytes from the asset, and
		// bufCmd receives that chunk's acknowledgement.
		byte[] buf = new byte[4000];
		byte[] bufCmd = new byte[50];
		// streamData must hold decimal digits. Otherwise parseInt throws here, outside any try,
		// and the caller reports -1000.
		Log.i("binFile", "已安装数据长度:"+Integer.parseInt(new String(streamData)));
		InputStream f = null;
		try {
			// If opening fails, f stays null and the next available() call throws
			// NullPointerException. That is not an IOException, so it also reaches the caller's
			// -1000 path.
			f = ParentActivity.assetManager.open(PosConstants.binFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			Log.i("binFile", f.available()+"");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int datalength = 0;
		try {
			// The bytes still available are taken as the file's total size for the progress
			// figure.
			datalength = f.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("binFile", "bin文件长度:"+datalength);
		// 已发送给POS的字节数
		int sentLength = 0;
		try {	
			while (true) {
				Bundle bundle = new Bundle();
				Message msg = new Message();
				msg.what = 12;
				int len = f.read(buf);
				// Reaching the end of the stream is the only way this loop reports success, as
				// result 30.
				if (len == -1) {
					sendResultToHome(handler ,30 , "z");
					Log.i("binFile", "安装完成！");
					break;
				}
				int resultCode;
				// A short read is copied into an array of exactly len bytes, so the device gets no
				// stale bytes from the previous chunk. A full read sends buf itself.
				if(len > 0 && len < buf.length){
					byte[] newbuf = new byte[len];
					System.arraycopy(buf, 0, newbuf, 0, newbuf.length);
					Log.i("devService", "newbuf.length:"+newbuf.length);
					Log.i("devService", CommonUtil.bytesToHex(newbuf));
					resultCode = pos.process(newbuf,bufCmd);
					Log.i("binFile", CommonUtil.bytesToHex(bufCmd));
				}else{
					resultCode = pos.process(buf,bufCmd);
				}
				sentLength += len;
				// Progress is a whole percentage of bytes sent; for example, 8000 of 20000 gives
				// 40. It is posted with what 12 and key "installProgress" before this chunk's
				// acknowledgement is checked.
				int divData = (int) ((float) sentLength / datalength * 100.0F);
				Log.i("binFile", divData+"%");
				bundle.putInt("installProgress", divData);
				msg.setData(bundle);
				handler.sendMessage(msg);
				
				// Only a "00" acknowledgement moves on to the next chunk. "01" gives -10, any
				// other code gives -1000, and a failed process call passes its own code; each of
				// these ends the loop.
				if (resultCode == 0) {// 操作成功
					String resultCodeStr = CommonUtil.readPrefixString(bufCmd);// 2位前缀码
					if (resultCodeStr.equals("00")) {// 成功，继续发送下一段
						continue;
					}
					if(resultCodeStr.equals("01")){
						sendResultToHome(handler ,-10 , "1");
					}else{
						sendResultToHome(handler ,-1000 , "2");
					}
				}else{// 操作失败
					sendResultToHome(handler ,resultCode , "3");
				}
				break;
			}
		} catch (Exception e) {// 捕获异常
			// Any exception while streaming is reported as -10, and the finally block still closes
			// the asset.
			sendResultToHome(handler ,-10 , "4");
			e.printStackTrace();
		} finally {
			if(f!= null) {
				try {
					f.close();
				} catch (IOException e) {
					sendResultToHome(handler , -1000 , "5");
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * "发送到Server"流程
	 * @param ctx 上下文
	 * @param opCode 操作代码
	 * @param handler Handler
	 * @param posReply POS组包返回的数据
	 * @param pos POS设备
	 */
	private static void sendToServer(Context ctx , int opCode , Handler handler , byte[] posReply , PosDevice pos){
		// Network availability is checked before any socket is used, so with no network the result
		// is -7 and nothing is sent.
		if (!HttpHelper.isNetworkAvailable(ctx)) {
			sendResultToHome(handler,-7, "6");// 没有网络
		}else {
			Socket socket = new Socket();
			try {
	    		// 尝试连接服务器
				InetSocketAddress address = new InetSocketAddress(PosConstants.hostAddress, PosConstants.hostPort);
				// opCode 0 gets a 30000 ms connect timeout and every other operation 60000 ms. A
				// failed connect throws IOException and gives -1000.
				if(opCode == 0){
					Log.i("OPERATE_SIGN", "--签到超时时间--");
					socket.connect(address, 30000);// 进行连接
				}else{
					socket.connect(address, 60000);// 进行连接
				}

				if (socket.isConnected()) {// 如果连接上
					InputStream in = socket.getInputStream();// 读取输入流
					OutputStream out = socket.getOutputStream();// 获取输出流，用于向服务器端发送指令
					String bufString = CommonUtil.readPrefixString(posReply);
					Log.i("posp", "交易结果:"+bufString);
					if(bufString.equals("00")){
						int dataLength = CommonUtil.readBigEndianShort(posReply);
						Log.i("posp", "数据长度:"+dataLength);
						byte[] sendToServer = new byte[dataLength];
						// Only the payload from offset 4 is sent to the host, without the device's
						// leading result code and length.
						System.arraycopy(posReply, 4, sendToServer, 0 ,dataLength);
		    			Log.i("posp", "发给服务器的数据："+CommonUtil.bytesToHex(sendToServer));
						out.write(sendToServer);// 发送请求组包
						Log.i("posp", "发送完毕");
						out.flush();
						int second = 0;
						// While nothing is buffered, the socket is polled once a second, so the
						// wait lasts about 60 seconds before result 8 is sent.
						while(second<60){
							Log.i("posp", "正在循环.....................：");
			    			int datalength = in.available();//读取到缓冲里的字节  
			    			if(datalength == 0){
			    				Thread.sleep(1000);
			    				 second++;
			    			}else{
			    				byte[] posData = new byte[2];
			    				DataInputStream dataIn = new DataInputStream(in);
			    				dataIn.readFully(posData);
			    				// The answer starts with a two-byte big-endian length, and the
			    				// array grows to hold the body plus the header; for example, 0x01
			    				// 0x2C gives 302 bytes. readFully blocks until all of it arrives,
			    				// or throws at end of stream.
			    				posData = Arrays.copyOf(posData, 2 + (posData[0] & 0xff) * 256 + (posData[1] & 0xff));
			    				dataIn.readFully(posData, 2, posData.length - 2);
			    				int length = posData.length;
			    				Log.i("posp", "正在接收服务器：");
			    				if(length != 0){
			    					Log.i("posp", "接收到服务器返回的数据长度: "+length);
			    					Log.i("posp", "接收到服务器返回的数据: "+CommonUtil.bytesToHex(posData));
				    				//返回数据给Pos机解包
				    				Log.i("TLVPackage", "接收到PosP返回数据");
				    				Log.i("posp", "服务器返回成功了1.....................：");
				    				// The whole answer, length header included, goes to the
				    				// device. The early return still runs the finally block, which
				    				// closes the socket.
				    				unpackPosResponse(opCode, handler, posData , pos);

									Log.i("sendPospResultToPos", "------9------");
				    				return;//结束
			    				}else{
			    					Log.i("posp", "服务器没有返回，继续等待:");
									Log.i("sendPospResultToPos", "------10------");
									break ;
			    				}
			    			}
						}
						Log.i("sendPospResultToPos", "------11------");
						Log.i("posp", "服务器没有返回2.....................：");
						sendResultToHome(handler, 8, "7");
					}else{
						Log.i("sendPospResultToPos", "------12------");
						Log.i("posp", "服务器返回失败了1.....................：");
						// Any prefix other than "00" becomes the result number; a non-numeric
						// prefix throws.
						sendResultToHome(handler, Integer.parseInt(bufString), "8");
					}
					//关闭流
					in.close();
					out.close();
					socket.close();
				}
			} catch (IOException e) {
				sendResultToHome(handler, -1000, "9");
				e.printStackTrace();
			} catch (InterruptedException e) {
				sendResultToHome(handler, -1000, "10");
				e.printStackTrace();
			} finally {
				try {
					// The socket is closed here on every path, including the early return and
					// caught exceptions.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 解PosP返回组包
	 * @param opCode 操作代码
	 * @param handler 主线程
	 * @param posData posp返回数据
	 * @param pos pos设备
	 */
	public static synchronized void unpackPosResponse(int opCode, Handler handler , byte[] posData , PosDevice pos){
		Log.i("sendPospResultToPos", "------1------");
		byte[] posReply = new byte[256];
		// The method is synchronized on the class, so only one answer at a time is handed to the
		// device.
		try {
			byte[] len=new byte[2];
	    	System.arraycopy(posData, 0, len, 0, 2);
	    	// 前两个字节为大端长度
	    	int highPart = (255 & len[0])*256;
	    	int lowPart = (255 &len[1]);
		    // For example, a header of 0x00 0x64 gives 100, and 102 bytes are copied, header
		    // included. If posData is shorter than that, arraycopy throws and the result is -1000.
		    int replyLength=( highPart+lowPart);
	    	Log.i("unPack", "数据长度2:"+replyLength);
	    	
	    	byte[] replyFrame = new byte[replyLength+2];
		    System.arraycopy(posData, 0, replyFrame, 0, replyLength+2);
		    
			Log.i("unPack", "发给pos解包的数据:"+CommonUtil.bytesToHex(replyFrame));
			setPosTimeout(pos , opCode) ;
			int processResult = pos.process(replyFrame, posReply);// POS解包处理
			Log.i("unPack", "pos解包返回结果："+processResult);
			Log.i("unPack", "pos解包返回的数据长度："+posReply.length);
			Log.i("sendPospResultToPos", "------2------");
			if (processResult == 0) {// 调用解包工具成功
				String bufString = CommonUtil.readPrefixString(posReply);// 2位前缀码
				Log.i("unPack", "解包结果:"+bufString);

				Log.i("sendPospResultToPos", "------3------");
				if (bufString.equals("00")) {// 成功结果码是00
					// For these operations, the device's unpacked payload from offset 4 is stored
					// through setKey on the application object before the result is posted.
					if(opCode == 1 ||
							opCode == 3 ||
							opCode == 4 ||
							opCode == 15 ||
							opCode == 5 ||
							opCode == 21 ||
							opCode == 22 ||
							opCode == 0
							){
						int dataLength = CommonUtil.readBigEndianShort(posReply);
						Log.i("unPack", opCode+"请求打印数据长度:"+dataLength);
						byte[] printByteData = new byte[dataLength];//打印数据
						System.arraycopy(posReply, 4, printByteData, 0, dataLength);

						Log.i("TLVPackage", "封装好数据了");
						Log.i("sendPospResultToPos", "------4------");
						ElecPaymentApplicatoin.getInstance().setKey(printByteData);
					}
					Log.i("sendPospResultToPos", "------5------");
					// Success is reported as opCode plus 20 for every operation; for example,
					// opCode 3 yields 23.
					sendResultToHome(handler, opCode + 20 , "11");
				} else {// 返回码非成功
					Log.i("sendPospResultToPos", "------6------");
					Log.i("unPack", "失败后成了这样了111。。。。。");
					Log.i("TLVPackage", "变成了00以外de--" + bufString);
					// A non-numeric code throws here and is reported as -1000 by the catch below.
					sendResultToHome(handler, Integer.parseInt(bufString), "12");
				}
			}else{
				Log.i("sendPospResultToPos", "------7------");
				Log.i("unPack", "失败后成了这样了222。。。。。");
				sendResultToHome(handler, processResult, "13");
			}
		} catch (Exception e) {
			Log.i("sendPospResultToPos", "------8------");
			Log.i("unPack", "失败后成了这样了3333。。。。。");
			sendResultToHome(handler, -1000, "14");
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置超时时间
	 * @param pos
	 * @param opCode
	 */
	public static void setPosTimeout(PosDevice pos , int opCode){
		// Each operation gets its own device timeout: 20 for opCode 10, 5 for opCode 8, 150 for
		// opCode 11 and 70 for all others. The value is passed to setTimeout unchanged.
		if(opCode == 10){
			pos.setTimeout(20);// 设置超时时间
		}else if(opCode == 8){
			pos.setTimeout(5);// 设置超时时间
		}
		else if(opCode == 11){
			Log.i("binPosTimeout", "----正在安装程序---超时时间130秒-");
			pos.setTimeout(150);// 设置超时时间
		}else{
			pos.setTimeout(70);// 设置超时时间
		}
	}
	/**
	 * 相应结果给MainActivity
	 * @param handler
	 * @param resultCode
	 */
	public static void sendResultToHome(Handler handler , int resultCode , String callSite){
		Log.i("posp", ".......sendResultToHome..............："+resultCode+"-----"+callSite);
		// The result travels in the bundle under "result", and the message's what stays 0, unlike
		// the install progress messages, which use what 12. callSite appears only in the log, to
		// show which path produced the result.
		Bundle bundle = new Bundle();
		bundle.putInt("result", resultCode);
		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
