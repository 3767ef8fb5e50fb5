package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.*;

import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.Test;

public class SmokeTest extends ZkServerTestBase {
	@Test
	void runs() throws Exception {
		ZkSession s = factory.getSession();
		assertEquals("/a", s.execute(new ZkCreateRequest("/a", "x".getBytes(), CreateMode.PERSISTENT)).getData());
		assertArrayEquals("x".getBytes(), (byte[]) s.execute(new ZkGetDataRequest("/a")).getData());
	}
}
