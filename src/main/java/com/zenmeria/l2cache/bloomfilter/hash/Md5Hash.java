package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hash implements Hash {
	
	private final long cap;
	
	public Md5Hash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		long hash = 0L;
		
		// The 16 digest bytes are folded into a long, the later bytes landing in the low bits.
		for (byte b : digest)
			hash = Long.rotateLeft(hash, 8) ^ (b & 0xff);

		return (hash & (cap - 1));
	}

}
