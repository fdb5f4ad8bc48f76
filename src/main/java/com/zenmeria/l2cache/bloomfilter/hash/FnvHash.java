/*
 * Runs 64-bit FNV-1a over the UTF-16 chars, letting the multiply wrap on overflow, then masks with
 * cap - 1, which keeps results in 0..cap-1 for a power-of-two cap.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class FnvHash implements Hash {
	
	private final long cap;
	
	public FnvHash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		long hash = 0xcbf29ce484222325L;
		
		for (int i = 0; i < value.length(); i++)
			hash = (hash ^ value.charAt(i)) * 0x100000001b3L;

		return (hash & (cap - 1));
	}

}
