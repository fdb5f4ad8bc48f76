/*
 * Keeps a Bloom filter as one Redis bitmap under a configurable key. Each value is run through 25
 * Hash objects, six distinct kinds plus SimpleHash for the rest, and every resulting offset is set
 * with SETBIT. A lookup issues one GETBIT per hash and reports true only when all bits are 1, so
 * false means the value was never added and true may be a false positive. Each public call borrows
 * a connection from the factory, pipelines its commands and releases the connection in a finally
 * block.
 */
package com.zenmeria.l2cache.bloomfilter;

import com.zenmeria.l2cache.bloomfilter.hash.AdditiveHash;
import com.zenmeria.l2cache.bloomfilter.hash.BernsteinHash;
import com.zenmeria.l2cache.bloomfilter.hash.FnvHash;
import com.zenmeria.l2cache.bloomfilter.hash.Md5Hash;
import com.zenmeria.l2cache.bloomfilter.hash.RotatingHash;
import com.zenmeria.l2cache.bloomfilter.hash.RsHash;
import com.zenmeria.l2cache.bloomfilter.hash.SimpleHash;

import java.util.List;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.util.Assert;

/**
 * 布隆过滤器
 * 存放于redis 
 */
public class BloomFilter{
	//默认大小 2^29
	private static final long DEFAULT_SIZE = 1<< 29;
	//default key
	private static final String DEFAULT_KEY = "BLOOM_FILTER:DEFAULT";
	//不同哈希函数的种子，一般应取质数
    private static final int[] SEEDS = new int[] { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97 };
    /**
     * One slot per seed; initHash fills all 25, so add and contains each touch 25 bit offsets per
     * value.
     */
    private final Hash[] func = new Hash[SEEDS.length];
	//bit数组长度
	private final long size;
	private final RedisConnectionFactory connectionFactory ;
	/**
	 * Not final: setKey can point later add and contains calls at another bitmap.
	 */
	private String key;
	
	
	public BloomFilter(final RedisConnectionFactory connectionFactory) {
		this(connectionFactory,DEFAULT_KEY,DEFAULT_SIZE);
	}
	public BloomFilter(final RedisConnectionFactory connectionFactory,final String key) {
		this(connectionFactory,key,DEFAULT_SIZE);
	}
	public BloomFilter(final RedisConnectionFactory connectionFactory,final String key,final long size) {
		Assert.notNull(connectionFactory, "redis链接必须指定");
		Assert.hasLength(key, "redis Key不可以为空");
		Assert.isTrue(size <= DEFAULT_SIZE, "size不能大于 "+DEFAULT_SIZE);
		//初始化redis连接
		this.connectionFactory = connectionFactory;
		//key
		this.key = key;
		//大小
		this.size = size;
		//初始化所有hash key
		initHash();
	}
	
	/**
	 * 设置Key
	 * @param key
	 */
	public void setKey(final String key) {
		// Takes effect on the next add or contains, since both read this field on each call; bits
		// already written stay under the old key.
		this.key = key;
	}
	
	
	
	/**
	 * 向布隆中添加一个值
	 * @param value
	 * @return
	 */
	public BloomFilter add(final String value) {
		
		RedisConnection connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			// Pipelining queues the SETBIT commands and sends them together instead of waiting for
			// a reply to each one.
			connection.openPipeline();

			try {
				add(connection, value);
			} finally {
				//打开管道后，set，get等操作不会立刻返回结果
				connection.closePipeline();
			}

			return this;
		} finally {
			// Runs on every exit, including a failure inside the pipeline, so the connection is
			// handed back.
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}
	
	/**
	 * 向布隆中添加一组值
	 * @param values
	 * @return
	 */
	public BloomFilter add(final String...values) {
		
		RedisConnection connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			connection.openPipeline();

			try {
				// An empty array sends no commands; each value gets the same 25 SETBITs as the
				// single-value add.
				for(int i=0;i<values.length;i++) {
					add(connection, values[i]);
				}
			} finally {
				//打开管道后，set，get等操作不会立刻返回结果
				connection.closePipeline();
			}

			return this;
		} finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}
	
	/**
	 * 添加元素
	 * @param connection
	 * @param value
	 */
	private void add(RedisConnection connection, String value) {
		// getBytes() uses the platform default charset, the same call contains makes, so both
		// address the same Redis key.
		byte[] key = this.key.getBytes();
		for(Hash hash : func) {
			//计算它的hash
			long offset = hash.hash(value);
			connection.setBit(key, offset, true);
		}
	}
	
	
	/**
	 * 判断指定元素可能存在
	 * @param value
	 * @return
	 */
	public boolean contains(final String value) {
		
		// A null value is reported absent without contacting Redis.
		if (value == null) {
			return false;
		}
		
		byte[] key = this.key.getBytes();
		RedisConnection connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			connection.openPipeline();
			//value“可能”已经存在，当且仅当所有受影响的bit位全为1
			for (Hash hash : func) {
				// No result is returned here; the replies come back in command order from
				// closePipeline below.
				connection.getBit(key, hash.hash(value));
			}
			List<Object> list = connection.closePipeline();
			boolean ret = true;
			for (Object object : list) {
				// A single 0 bit makes the AND false; with 25 hashes the list holds 25 Booleans.
				ret &= (Boolean) object;
			}
			return ret;
		} finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}
	
	/**
	 * 初始化哈希函数
	 */
	private void initHash() {
		int i = 0;
		//加法哈希，伯恩斯坦哈希，FNV哈希，MD5哈希，旋转哈希，RS哈希
		func[i++] = new AdditiveHash(size);
		func[i++] = new BernsteinHash(size);
        func[i++] = new FnvHash(size);
        func[i++] = new Md5Hash(size);
        func[i++] = new RotatingHash(size);
        func[i++] = new RsHash(size);
		//剩余就是简单哈希
		for (; i < SEEDS.length; i++) {
			func[i] = new SimpleHash(size,SEEDS[i]);
		}
	}
	
}
