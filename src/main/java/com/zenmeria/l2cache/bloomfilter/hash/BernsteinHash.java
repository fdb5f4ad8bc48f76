/*
 * Multiplies the running hash by 33 and adds each char, then masks with cap-1 to get a bit offset;
 * with cap 2^29, "ab" gives 97*33+98 = 3299.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class BernsteinHash implements Hash {
	
	private final long cap;
	
	public BernsteinHash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		long hash = 0L;
		
		for (int i = 0; i < value.length(); i++)
			hash = 33 * hash + value.charAt(i);

		return (hash & (cap - 1));
	}

}
