/*
 * Static helpers for host and socket-address text, for big-endian packing of ints and longs into
 * byte arrays, and for storing eight 4-bit fields in one int, plus a UDP reachability probe.
 * extractPort and extractIp work on an address's toString form, first through the shared IPv4
 * pattern and then through the last colon. Ports are parsed with NumberUtil.atoi.
 */
package com.cynerio.commons.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NetworkUtil {

	private static Pattern pattern = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\:(\\d+)");

	/**
	 * 호스트명 반환  
	 * @return
	 */
	public static final String getHostName() {
		// Returns "" when the local host name cannot be resolved.
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Big-endian: 0x01020304 gives dst[offset..offset+3] = 01 02 03 04; needs four bytes from
	 * offset.
	 */
	public static final void writeInt(int data, byte[] dst, int offset) {
		dst[offset]	= (byte)(data>>24);
		dst[offset+1] = (byte)(data>>16);
		dst[offset+2] = (byte)(data>>8);
		dst[offset+3] = (byte)data;
	}
	
	public static final void writeLong(long data, byte[] dest, int offset) {
		// High 32 bits first, so the eight bytes are big-endian.
		writeInt((int)(data>>32), dest, offset);
		writeInt((int)data, dest, offset + 4);
	}
	
	
	public static int readInt(byte[] src, int offset) 
	{
	    // The top byte is left unmasked because the shift by 24 discards its sign bits; the other
	    // bytes are masked so negatives do not sign-extend.
	    return ((src[offset] << 24)
	            | ((src[offset + 1] & 0xFF) << 16)
	            | ((src[offset + 2] & 0xFF) << 8)
	            | (src[offset + 3] & 0xFF));
	    	
	}
	
	public static long readLong(byte[] src, int offset) 
	{
	    // The low half is masked, or a negative readInt would fill the upper 32 bits with ones.
	    return ((long)readInt(src, offset) << 32
	    		| readInt(src, offset + 4) & 0xFFFFFFFFL);
	}
	
	
	
	
	/**
	 * udp 커넥션 연결 여부 확인 
	 * 
	 * 
	 * @param host
	 * @param port
	 * @param testData
	 * @return
	 */
	public static boolean isUdpConnected(String host, int port, byte[] testData) {
		boolean flag = false;
		DatagramSocket socket = null;
		
		// Without test data the host name's bytes are sent as the payload.
		byte[] data = testData == null ? host.getBytes(): testData;
		
		try {			
			socket = new DatagramSocket();
			// Waits 100 ms for a reply.
			socket.setSoTimeout(100);
			socket.setTrafficClass(0x14);
			
			// Connecting the datagram socket lets an ICMP port-unreachable reply come back as
			// PortUnreachableException.
			socket.connect(new InetSocketAddress(host, port));
			
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.send(packet);
			
			
			byte[] receive = new byte[1024 * 4];
			DatagramPacket dp = new DatagramPacket(receive, receive.length);
			socket.receive(dp);
			
			// Any reply counts as reachable.
			flag = true;
		}
		catch(PortUnreachableException protE) {
			flag = false;
		}
		catch(SocketTimeoutException e) {
			// No reply, but no port unreachable either.
			flag = true;
		}
		catch(Exception e) {
			// Any other failure, such as an unresolvable host, counts as unreachable.
			flag = false;
		}
		finally {
			if(socket != null)
				try{ socket.close(); } catch(Exception e2) {}
		}
		return flag;
	}
	
	
	/**
	 * SocketAddress 에서 포트 추출  
	 * @param socketAddress
	 * @return
	 */
	public static int extractPort(SocketAddress socketAddress) {
		String address = socketAddress.toString();
		Matcher matcher = pattern.matcher(address);
		if(matcher.find()) {
			return NumberUtil.atoi(matcher.group(2));
		}
		else {
			// Falls back to the text after the last colon, which also works for IPv6 forms.
			int index = address.lastIndexOf(':');
			return NumberUtil.atoi(address.substring(index + 1));
		}
	}
	
	/**
	 * SocketAddress 에서 아이피 추출  
	 * @param socketAddress
	 * @return
	 */
	public static String extractIp(SocketAddress socketAddress) {
		
		String address = socketAddress.toString();
		Matcher matcher = pattern.matcher(address);
		if(matcher.find()) {
			return matcher.group(1);
		}
		else {
			// An IPv6 address holds colons itself, so the port follows the last one.
			int index = address.lastIndexOf(':');
			// "/[fe80::1]:80" gives the text between '/' and the last colon, "[fe80::1]", stripped
			// to "fe80::1"; with no '/', indexOf gives -1 and the cut starts at 0; with no colon
			// the whole text is returned.
			return index < 0 ? address : StringUtils.strip(address.substring(address.indexOf('/') + 1, index), "[]");
		}
	}
	
	
	/**
	 * 4Byte 사이즈를 8개 4비트값으로 변환 하기 위한 함수 
	 * @param val
	 * @param offset 1 ~ 8 
	 * @param val4bit
	 */
	public static int setAndGet4bitValue(int val, int offset, int val4bit)
	{
		// Offset 1 is the top nibble and 8 the lowest; an offset out of range returns val
		// unchanged.
		int ret = val;
		if(offset < 1 || offset > 8)
			return ret;
		
		// For offset 2 the mask is 0xF0FFFFFF; val 0x12345678 with val4bit 0xA becomes 0x10345678,
		// then 0x1A345678.
		int filter = 0xFFFFFFFF ^ (0x0F << (32 - (offset * 4)));
		
		ret &= filter;
		ret |= (val4bit << (32 - (offset * 4) )); 
		
		return ret;
	}
	
	public static int get4bitValue(int val, int offset){
		if(offset < 1 || offset > 8)
			return 0;
		
		// Parsed as (val >>> (32 - offset*4)) & 0x0F; 0x1A345678 at offset 2 shifts right 24 to
		// 0x1A and yields 0xA.
		return val >>>32-offset*4 & 0x0F;
	}
}
