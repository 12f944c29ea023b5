/*
 * Checks that FrameReassembler rebuilds frames split by FrameSender, with every packet fed
 * straight into processPacket. The listener records each delivered frame's size and whether it
 * came whole.
 */
package com.belnenex.businessclient.tvremote;

import static org.junit.Assert.assertEquals;

import com.zalletia.escreen.common.FrameSender;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FrameReassemblerTest {
	@Test
	public void framesOfOneAndOfTwoChunksArriveWhole() {
		FrameReassembler reassembler = new FrameReassembler();
		List<String> frames = new ArrayList<>();
		reassembler.setListener((sequence, data, first, ip) -> frames.add(data.size() + (first ? " whole" : " broken")));
		FrameSender sender = new FrameSender();
		// Each packet is cloned, so the reassembler never holds the array the sender passes to the
		// listener.
		sender.setFrameListener(packet -> reassembler.processPacket(null, packet.clone()));
		byte[] buffer = new byte[FrameSender.PACKET_SIZE];

		sender.sendFrame(0, 0, 1, 0, buffer, new byte[1000]);
		sender.sendFrame(0, 0, 2, 0, buffer, new byte[2000]);
		// Each frame is handed on when the next one starts.
		sender.sendFrame(0, 0, 3, 0, buffer, new byte[500]);
		assertEquals(List.of("1000 whole", "2000 whole"), frames);
	}
}
