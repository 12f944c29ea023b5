/*
 * Decodes a payload of at least 20 bytes: three big-endian floats at offsets 0, 4 and 8, then ints
 * at 12..15 and 16..19; only the int at 12 is exposed.
 */
package com.belnenex.udp;

public class SensorPacket extends PacketDecoder {
	public SensorPacket(UdpPacket packet) {
		super(packet);
	}

	private float valueX;
	private float valueY;
	private float valueZ;
	private int type;
	private int extra;

	@Override
	protected void decode(byte[] data) {
		this.valueX = ByteUtil.readFloat(subBytes(data, 0, 3));
		this.valueY = ByteUtil.readFloat(subBytes(data, 4, 7));
		this.valueZ = ByteUtil.readFloat(subBytes(data, 8, 11));
		this.type = ByteUtil.readInt(data, 12, 15);
		this.extra = ByteUtil.readInt(data, 16, 19);
	}

	public int getType() {
		return type;
	}
}
