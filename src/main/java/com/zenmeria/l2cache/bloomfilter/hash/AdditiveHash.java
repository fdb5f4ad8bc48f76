/*
 * Sums the string's UTF-16 char values and masks the sum with cap - 1; with cap 128, "ab" gives
 * 195 & 127 = 67.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class AdditiveHash implements Hash {
	
	private final long cap;
	
	public AdditiveHash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		long hash = 0L;
		
		for (int i = 0; i < value.length(); i++)
			hash += value.charAt(i);

		return (hash & (cap - 1));
	}

}
