/*
 * Packs bytes into frames with a 3-byte header: a fixed marker byte, then the payload length as
 * two big-endian bytes. buildListFrame joins each block's GBK-encoded name and then its raw
 * content, in list order, under marker 0x33. buildFrame wraps an existing array unchanged under
 * marker 0x32.
 */
package com.tellavio.mobile.pos.util;

import com.tellavio.mobile.domain.DataBlock;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 发送组包工具
 */
public class FrameBuilder {

	/**
	 * 根据传入的Tag和TagValue构造组包
	 * @return 构造好的最终数据
	 */
	public static byte[] buildListFrame(ArrayList<DataBlock> blocks) {
		byte[] dataBuffer = new byte[1024];
		int position = 0;
		int dataLength = 0;
		for(DataBlock block: blocks) {
			byte[] value;
			try {
				value = block.getContent();
				byte[] tagBuffer = block.getName().getBytes("GBK");
				// The buffer starts at 1024 bytes. When the next name and content would not fit,
				// it grows to exactly the size needed, and bytes already written are kept.
				if (position + tagBuffer.length + value.length > dataBuffer.length)
					dataBuffer = Arrays.copyOf(dataBuffer, position + tagBuffer.length + value.length);
				dataLength += tagBuffer.length;
				System.arraycopy(tagBuffer, 0, dataBuffer, position, tagBuffer.length);
				position += tagBuffer.length;
				dataLength += value.length;
				System.arraycopy(value, 0, dataBuffer, position, value.length);
				position += value.length;
			} catch (UnsupportedEncodingException e) {
				// If GBK is unavailable, getBytes throws before anything is copied, so that block
				// is left out and the loop goes on. Only this exception is caught; a block with
				// null content throws NullPointerException out of the method.
				e.printStackTrace();
			}
					
		}
		byte[] allData = new  byte[3 + dataLength];
		byte[] head = new byte[3];
		
		// The length is stored low byte last, so 300 gives head[1]=0x01 and head[2]=0x2C. An empty
		// list yields just {0x33, 0x00, 0x00}.
		head[2] = (byte) (dataLength & 0xff);
		head[1] = (byte) (dataLength >> 8);
		head[0] = 0x33;// 固定
		System.arraycopy(head, 0, allData, 0, 3);
		System.arraycopy(dataBuffer, 0, allData, 3, allData.length - 3);
		return allData ;
	}
	
	public static byte[] buildFrame( byte[] originData ){
		int dataLength = originData.length;
		byte[] allData = new  byte[3 + dataLength];
		byte[] head = new byte[3];
		
		head[2] = (byte) (dataLength & 0xff);
		head[1] = (byte) (dataLength >> 8);
		head[0] = 0x32;// 固定
		System.arraycopy(head, 0, allData, 0, 3);
		System.arraycopy(originData, 0, allData, 3, allData.length - 3); 
		return allData ;
	}
	
}
