package com.cynerio.commons.clustering;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClusteringData {
	
	/**
	 * Must not be used as a key in typeMap: packets with this id are echoed and never dispatched.
	 */
	public static final int CONN_CHECK_TYPE_ID = -16711936;
	
	protected int typeId;
	
	public int getTypeId() {
		return typeId;
	}

	/**
	 * Byte Buffer로부터 클러스터 데이터를 읽기 위한 메소드
	 * @param in 데이터 Buffer 입력 Stream
	 * @throws IOException
	 */
	public void readExternal(DataInputStream in) throws IOException {
		// Subclasses must call this first so the type id leads the data, matching the offset-0
		// read.
		typeId = in.readInt();
	}

	/**
	 * 클러스터 데이터를 Byte Buffer로 쓰기 위한  메소드
	 * @param out 데이터 Buffer 출력 Stream
	 * @throws IOException
	 */
	public void writeExternal(DataOutputStream out) throws IOException {
		out.writeInt(typeId);
	}

}
