package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules the device screens rest on: the frame each command queue gives, 254 after a missed reply,
// commandPending cleared only once the queues are sent, and the stop handshake; the master checks the field's key.
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
	@Before
	public void setUp() throws Exception {
		Host.startMaster("--key", "123045067089", "--station", "50:0:temp=24", "--station", "4D:31", "--station", "4F:30:level=40",
				"--station", "49:24:temp=23", "--station", "51:40", "--serial", "5:2");
		Host.field("Home", "CentralUni", "PowerUni Gate:31:Gate", "PowerUni Dimmer:30:Dimmer", "ControlUni:24:Lamp",
				"UniversalControl:40:Remote:1", "SensorUni:5:In0:2:0", "PowerUni:5:Out9:2:9").edit().putString("AuthorityKey", "123045067089").commit();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.waitFor("the first poll", 8000, () -> DEFihomeService.serverStates[3] == 23);
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The stand-in logs each frame it receives; its log reaches the test a moment after its reply.
	static boolean sent(String frame) {
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			synchronized (Host.masterLog) {
				if (Host.masterLog.stream().anyMatch(line -> line.endsWith(" in  " + frame))) return true;
			}
			Host.pump();
		}
		return false;
	}

	static void drain() {
		DEFihomeService.commandPending = true;
		Host.waitFor("the queues to be sent", 8000, () -> !DEFihomeService.commandPending);
	}

	@Test
	public void eachQueueSendsItsFrame() throws Exception {
		DEFihomeService.turnOnQueue.add(3);
		DEFihomeService.dimmerLevelQueue.add("2##55");
		DEFihomeService.tempOffsetQueue.add("3##-2");
		DEFihomeService.tempOffsetQueue.add("3##abc");
		DEFihomeService.upCommands.add(1);
		DEFihomeService.stopCommands.add(1);
		DEFihomeService.commandQueue.add("4##18");
		DEFihomeService.commandQueue.add("4##");
		DEFihomeService.turnOnQueue.add(6);
		drain();
		assertTrue(sent("45 43 18 7B 2D 43 59 01"));
		assertTrue(sent("44 43 1E 7B 2D 43 59 37"));
		assertTrue(sent("54 43 18 7B 2D 43 59 FE"));
		assertTrue(sent("45 43 1F 7B 2D 43 59 02"));
		assertTrue(sent("45 43 1F 7B 2D 43 59 00"));
		assertTrue(sent("45 43 28 7B 2D 43 59 12"));
		assertTrue(sent("45 43 05 7B 2D 43 59 02")); // CentralUni power channel 9 = bit 1 of address 5
		assertEquals(55, DEFihomeService.deviceFlags[2]);
		assertEquals((byte) 0xC2, DEFihomeService.deviceFlags[4]);
		assertEquals(1, DEFihomeService.deviceFlags[6]);
		assertEquals(0, DEFihomeService.deviceFlags[5]);

		DEFihomeService.upCommands.add(101);
		drain();
		assertTrue(sent("45 43 1F 7B 2D 43 59 01"));
		assertEquals(1, DEFihomeService.deviceFlags[1] & 1);
		DEFihomeService.downCommands.add(101);
		drain();
		assertTrue(sent("45 43 1F 7B 2D 43 59 20"));
		assertEquals(0, DEFihomeService.deviceFlags[1] & 1);
	}

	@Test
	public void aMissedReplyReads254AndCounts() throws Exception {
		Host.master("offline 24");
		Host.waitFor("the lamp to be missed", 12000, () -> DEFihomeService.missedReplyCounts[3] >= 2);
		assertEquals(254, DEFihomeService.serverStates[3]);
		assertEquals("  ----", DEFihomeService.deviceStatusList.get(3).get("DeviceTemperature"));
		assertEquals(R.drawable.status_unknown, DEFihomeService.deviceStatusList.get(3).get("DeviceStatus"));
		Host.master("online 24");
		Host.waitFor("the lamp to answer again", 12000, () -> DEFihomeService.serverStates[3] == 23);
		assertEquals(0, DEFihomeService.missedReplyCounts[3]);
	}

	@Test
	public void commandPendingClearsOnlyAfterTheCommandIsAnswered() throws Exception {
		Host.master("delay 24 1500");
		DEFihomeService.turnOnQueue.add(3);
		long start = System.currentTimeMillis();
		drain();
		assertTrue(System.currentTimeMillis() - start >= 1400);
		assertEquals("1", Host.master("get 24").replaceAll(".*out=(\\d+).*", "$1"));
		assertEquals(1, DEFihomeService.deviceFlags[3]);
	}

	@Test
	public void theStopHandshakeEndsBothWorkers() {
		assertTrue(DEFihomeService.sendBusy && DEFihomeService.receiveBusy);
		DEFihomeService.connectionEnabled = false;
		DEFihomeService.stopRequested = true;
		Host.waitFor("both workers to end", 6000, () -> !DEFihomeService.sendBusy && !DEFihomeService.receiveBusy);
		Host.service.destroy();
		Host.service = null;
		int mark = Host.masterLog.size();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.pump();
		assertTrue(DEFihomeService.connectionEnabled);
		assertFalse(DEFihomeService.stopRequested);
		assertTrue(DEFihomeService.sendBusy && DEFihomeService.receiveBusy);
		// every frame, the first after each start included, carries the field's key
		Host.waitFor("a round after the restart", 8000, () -> {
			synchronized (Host.masterLog) {
				return Host.masterLog.subList(mark, Host.masterLog.size()).stream().anyMatch(line -> line.endsWith(" in  52 43 18 7B 2D 43 59 01"));
			}
		});
		synchronized (Host.masterLog) {
			assertFalse(Host.masterLog.stream().anyMatch(line -> line.contains("wrong key")));
		}
	}
}
