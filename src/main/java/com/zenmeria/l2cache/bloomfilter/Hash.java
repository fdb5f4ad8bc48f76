package com.zenmeria.l2cache.bloomfilter;

/**
 * 哈希函数
 *
 */
public interface Hash {
	   /**
	    * 计算值在bit数组中的位置
	    * @param value
	    * @return
	    */
	   long hash(final String value);
}
