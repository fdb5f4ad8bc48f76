/*
 * Adds each char after multiplying by a factor that starts at 63689 and is multiplied by 378551
 * per char, wrapping on overflow; "a" with cap 64 gives 97 & 63 = 33.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class RsHash implements Hash {
	
	private final long cap;
	
	public RsHash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		long a = 63689L;
		long hash = 0L;
		
		for (int i = 0; i < value.length(); i++) {
			hash = hash * a + value.charAt(i);
			a = a * 378551L;
		}

		return (hash & (cap - 1));
	}

}
