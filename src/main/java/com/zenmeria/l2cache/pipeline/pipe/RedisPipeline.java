/*
 * Adapts typed Redis calls onto a PipelineCore. Each method first turns its keys, hash fields and
 * values into byte arrays with three swappable serializers, then hands pipelineCore a lambda that
 * runs the matching command on the object it passes in as c. Reads that return stored data also
 * pass one of the shared Callback fields, or an inline one; these decode byte replies back into K,
 * HK or V with the same serializers, so data only reads back correctly while the serializer that
 * wrote it is still set. Commands whose reply is not used go through executeNoRelust with a lambda
 * that returns null.
 */
package com.zenmeria.l2cache.pipeline.pipe;

import com.zenmeria.l2cache.pipeline.core.Callback;
import com.zenmeria.l2cache.pipeline.core.Pipeline;
import com.zenmeria.l2cache.pipeline.core.PipelineCore;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.RedisListCommands;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.lang.Nullable;

/**
 * Typed facade whose K, HK and V parameters are the key, hash-field and value types. Each of them
 * is encoded by its own serializer field, and all three fields start as the shared JDK serializer.
 */
public class RedisPipeline<K, HK, V> implements Pipeline<K, HK, V> {

  /**
   * Raw static serializers shared by every instance; being raw, they can be assigned to any of the
   * typed serializer fields without a cast.
   */
  @SuppressWarnings("unchecked")
  public static final RedisSerializer stringSerializer = new StringRedisSerializer();
  /**
   * Default for all three serializer fields below, so a new instance encodes keys, fields and
   * values with Java serialization until a setter replaces them.
   */
  @SuppressWarnings("unchecked")
  public static final RedisSerializer jdkSerializer = new JdkSerializationRedisSerializer();

  /**
   * Casts the reply to byte[] and decodes it as a key, so any other reply type throws
   * ClassCastException. It has no null branch, so a null reply is passed straight to the key
   * serializer.
   */
  private final Callback<K> kCallback = key -> this.keySerializer.deserialize((byte[]) key);
  /**
   * Decodes a collection of key byte arrays into a hash-based set, so the reply order is not kept
   * and keys that decode equal collapse into one; used by keys().
   */
  private final Callback<Set<K>> ksCallback = keys -> {
    if (keys == null) {
      return null;
    }
    // The lambda reads this.keySerializer each time it runs, not when the field is built, so a
    // later setKeySerializer call also changes how replies are decoded.
    return ((Collection<byte[]>) keys).stream().map(bytes -> this.keySerializer.deserialize(bytes))
        .collect(Collectors.toSet());
  };
  /**
   * Single-value decoder shared by get, getSet, lIndex, lPop, rPop, sPop, sRandMember, rPopLPush,
   * bRPopLPush and hGet. Like kCallback, it casts to byte[] and has no null branch.
   */
  private final Callback<V> vCallback = value -> this.valueSerializer.deserialize((byte[]) value);
  /**
   * A null reply stays null rather than becoming an empty set, so callers can tell "no reply" from
   * "empty". The LinkedHashSet keeps the reply's order, so sorted-set readings keep Redis's rank
   * order, and members that decode to equal values merge into one.
   */
  private final Callback<Set<V>> vSetCallback = values -> {
    if (values == null) {
      return null;
    }
    return ((Collection<byte[]>) values).stream().map(bytes -> this.valueSerializer.deserialize(bytes))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  };
  /**
   * Decodes hash field names with hashKeySerializer rather than the value serializer, which
   * matters when the two are configured differently; used only by hKeys.
   */
  private final Callback<Set<HK>> hkSetCallback = hks -> {
    if (hks == null) {
      return null;
    }
    return ((Collection<byte[]>) hks).stream().map(bytes -> this.hashKeySerializer.deserialize(bytes))
        .collect(Collectors.toSet());
  };
  /**
   * List decoder that keeps both the reply order and any duplicates, so position i of the result
   * matches position i of the request in mGet and hMGet; a null reply stays null.
   */
  private final Callback<List<V>> vListCallback = values -> {
    if (values == null) {
      return null;
    }
    return ((Collection<byte[]>) values).stream().map(bytes -> this.valueSerializer.deserialize(bytes))
        .collect(Collectors.toList());
  };


  /**
   * These three fields hold the current encoders; methods read them on every call instead of
   * copying them, so swapping one affects every later call on this instance.
   */
  @Nullable private RedisSerializer<K> keySerializer = jdkSerializer;
  @Nullable private RedisSerializer<V> valueSerializer = jdkSerializer;
  @Nullable private RedisSerializer<HK> hashKeySerializer = jdkSerializer;

  public RedisSerializer<K> getKeySerializer() {
    return keySerializer;
  }

  /**
   * Takes effect for every method called afterwards and for key callbacks run afterwards; keys
   * written under the old serializer will no longer match when looked up with the new one.
   */
  public void setKeySerializer(RedisSerializer<K> keySerializer) {
    this.keySerializer = keySerializer;
  }

  public RedisSerializer<V> getValueSerializer() {
    return valueSerializer;
  }

  public void setValueSerializer(RedisSerializer<V> valueSerializer) {
    this.valueSerializer = valueSerializer;
  }

  public RedisSerializer<HK> getHashKeySerializer() {
    return hashKeySerializer;
  }

  public void setHashKeySerializer(RedisSerializer<HK> hashKeySerializer) {
    this.hashKeySerializer = hashKeySerializer;
  }

  /**
   * Set once by the constructor; every command in this class goes through it, so it must not be
   * null.
   */
  private final PipelineCore pipelineCore;

  public RedisPipeline(final PipelineCore pipelineCore) {
    this.pipelineCore = pipelineCore;
  }

  @Override
  public <T> T execute(String command, byte[]... args) {
    // Sends a raw command with its arguments as given; nothing is serialized or decoded here, and
    // the generic result is handed back unchecked.
    return pipelineCore.executeNoRelust(c -> c.execute(command, args));
  }

  @Override
  public Boolean exists(K key) {
    // Encoding happens in the calling method before pipelineCore is called, so an exception from
    // the serializer escapes before any command is given to pipelineCore.
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.exists(byteKey));
  }

  @Override
  public Long del(K... keys) {
    // The byte array has the same length and order as the keys; an empty varargs call passes an
    // empty array on.
    byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    return pipelineCore.execute(c -> c.del(byteKeys));
  }

  @Override
  public DataType type(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.type(byteKey));
  }

  @Override
  public Set<K> keys(String pattern) {
    // The pattern is encoded with String.getBytes(), the platform default charset, not with
    // keySerializer, while the matching keys in the reply are decoded with keySerializer.
    return pipelineCore.execute(c -> c.keys(pattern.getBytes()), ksCallback);
  }

  @Override
  public K randomKey() {
    // The random key comes back as bytes and is decoded by kCallback with the current key
    // serializer.
    return pipelineCore.execute(c -> c.randomKey(), kCallback);
  }

  @Override
  public void rename(K sourceKey, K targetKey) {
    final byte[] byteSourceKey = keySerializer.serialize(sourceKey);
    final byte[] byteTargetKey = keySerializer.serialize(targetKey);
    // rename has no return value, so the block returns null to give the lambda a result.
    pipelineCore.executeNoRelust(c -> {
      c.rename(byteSourceKey, byteTargetKey);
      return null;
    });
  }

  @Override
  public Boolean renameNX(K sourceKey, K targetKey) {
    final byte[] byteSourceKey = keySerializer.serialize(sourceKey);
    final byte[] byteTargetKey = keySerializer.serialize(targetKey);
    // Both names are encoded with the same key serializer, so the Boolean reply refers to the same
    // encoded keys that rename would use.
    return pipelineCore.execute(c -> c.renameNX(byteSourceKey, byteTargetKey));
  }

  @Override
  public Boolean expire(K key, long seconds) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The time-to-live is in seconds; pExpire takes milliseconds, and expireAt and pExpireAt take
    // absolute Unix times in seconds and milliseconds.
    return pipelineCore.execute(c -> c.expire(byteKey, seconds));
  }

  @Override
  public Boolean pExpire(K key, long millis) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.pExpire(byteKey, millis));
  }

  @Override
  public Boolean expireAt(K key, long unixTime) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.expireAt(byteKey, unixTime));
  }

  @Override
  public Boolean pExpireAt(K key, long unixTimeInMillis) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.pExpireAt(byteKey, unixTimeInMillis));
  }

  @Override
  public Boolean persist(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.persist(byteKey));
  }

  @Override
  public Boolean move(K key, int dbIndex) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Moves the encoded key to the numbered database; the database index is passed through
    // unchanged.
    return pipelineCore.execute(c -> c.move(byteKey, dbIndex));
  }

  @Override
  public Long ttl(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Returns the remaining life as the command gives it; the overload below passes a TimeUnit on
    // to the command object for conversion.
    return pipelineCore.execute(c -> c.ttl(byteKey));
  }

  @Override
  public Long ttl(K key, TimeUnit timeUnit) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.ttl(byteKey, timeUnit));
  }

  @Override
  public Long pTtl(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.pTtl(byteKey));
  }

  @Override
  public Long pTtl(K key, TimeUnit timeUnit) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.pTtl(byteKey, timeUnit));
  }

  @Override
  public List<Object> sort(K key, SortParameters params) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The sorted elements come back as a raw List<Object> with no callback, so they are not
    // decoded with the value serializer.
    return pipelineCore.execute(c -> c.sort(byteKey, params));
  }

  @Override
  public Long sort(K key, SortParameters params, K storeKey) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteStoreKey = keySerializer.serialize(storeKey);
    // Stores the sort result under the encoded storeKey and returns the stored count, so no
    // decoding is needed.
    return pipelineCore.execute(c -> c.sort(byteKey, params, byteStoreKey));
  }

  @Override
  public byte[] dump(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The dump bytes are returned undecoded, and restore takes them back unchanged; the pair moves
    // a value without going through valueSerializer.
    return pipelineCore.execute(c -> c.dump(byteKey));
  }

  @Override
  public void restore(K key, long ttlInMillis, byte[] serializedValue) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Writes the dumped payload under the encoded key with the given time-to-live in milliseconds;
    // the block returns null because restore has no result.
    pipelineCore.executeNoRelust(c -> {
      c.restore(byteKey, ttlInMillis, serializedValue);
      return null;
    });
  }

  @Override
  public V get(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Encodes the key, then vCallback decodes the stored bytes with the current value serializer.
    return pipelineCore.execute(c -> c.get(byteKey), vCallback);
  }

  @Override
  public V getSet(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // The new value is encoded before the call, and the old value in the reply is decoded with the
    // same value serializer.
    return pipelineCore.execute(c -> c.getSet(byteKey, byteValue), vCallback);
  }

  @Override
  public List<V> mGet(K... keys) {
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // Results line up with the keys by position because vListCallback keeps reply order and
    // duplicates.
    return pipelineCore.execute(c -> c.mGet(byteKeys), vListCallback);
  }

  @Override
  public Boolean set(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Both key and value are encoded with the current serializers; a value read back later decodes
    // only while the same value serializer is still set.
    return pipelineCore.execute(c -> c.set(byteKey, byteValue));
  }

  @Override
  public Boolean set(K key, V value, Expiration expiration, RedisStringCommands.SetOption option) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Expiration and option are passed through unchanged, so the command object builds the actual
    // SET arguments from them.
    return pipelineCore.execute(c -> c.set(byteKey, byteValue, expiration, option));
  }

  @Override
  public Boolean setNX(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.setNX(byteKey, byteValue));
  }

  @Override
  public Boolean setEx(K key, long seconds, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.setEx(byteKey, seconds, byteValue));
  }

  @Override
  public Boolean setNxEx(K key, long seconds, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Builds a raw SET with EX and NX; for seconds 30 the arguments are key, value, "EX", "30",
    // "NX". The callback maps the reply to true only when it equals the String "OK", so a null
    // reply, given when NX finds the key already present, yields false.
    return pipelineCore.execute(c -> c.execute("set",
        byteKey, byteValue, "EX".getBytes(), String.valueOf(seconds).getBytes(), "NX".getBytes()),
        ret -> "OK".equals(ret));
  }

  @Override
  public Boolean pSetEx(K key, long milliseconds, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.pSetEx(byteKey, milliseconds, byteValue));
  }

  @Override
  public Boolean pSetNxEx(K key, long milliseconds, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Same as setNxEx but with PX, so the number is milliseconds; for 1500 the arguments end with
    // "PX", "1500", "NX".
    return pipelineCore.execute(c -> c.execute("set",
        byteKey, byteValue, "PX".getBytes(), String.valueOf(milliseconds).getBytes(), "NX".getBytes()),
        ret -> "OK".equals(ret));
  }

  @Override
  public Boolean mSet(Map<K, V> tuple) {
    // byte[] has identity equals and hashCode, so two map keys that serialize to equal bytes still
    // become two entries here.
    Map<byte[], byte[]> byteTuple = new HashMap<>(tuple.size());
    tuple.forEach((k, v) -> byteTuple.put(keySerializer.serialize(k), valueSerializer.serialize(v)));
    return pipelineCore.execute(c -> c.mSet(byteTuple));
  }

  @Override
  public Boolean mSetNX(Map<K, V> tuple) {
    // Same encoding as mSet; the Boolean reply comes from the set-if-none-exist variant of the
    // command.
    Map<byte[], byte[]> byteTuple = new HashMap<>(tuple.size());
    tuple.forEach((k, v) -> byteTuple.put(keySerializer.serialize(k), valueSerializer.serialize(v)));
    return pipelineCore.execute(c -> c.mSetNX(byteTuple));
  }

  @Override
  public Long incr(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The counter reply is a Long used as is; the stored value is neither encoded nor decoded by
    // this class.
    return pipelineCore.execute(c -> c.incr(byteKey));
  }

  @Override
  public Long incrBy(K key, long value) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.incrBy(byteKey, value));
  }

  @Override
  public Double incrBy(K key, double value) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The double overload returns the new value as a Double, so the floating-point form of the
    // increment command is used.
    return pipelineCore.execute(c -> c.incrBy(byteKey, value));
  }

  @Override
  public Long decr(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.decr(byteKey));
  }

  @Override
  public Long decrBy(K key, long value) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The delta is passed through unchanged, and the reply is the counter after the decrement.
    return pipelineCore.execute(c -> c.decrBy(byteKey, value));
  }

  @Override
  public Long append(K key, byte[] value) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The appended bytes are raw and skip valueSerializer, so mixing append with get only decodes
    // if the result is still valid for the value serializer.
    return pipelineCore.execute(c -> c.append(byteKey, value));
  }

  @Override
  public byte[] getRange(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Returns a raw byte slice of the stored value, undecoded; start and end are passed to the
    // command unchanged.
    return pipelineCore.execute(c -> c.getRange(byteKey, start, end));
  }

  @Override
  public void setRange(K key, byte[] value, long offset) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Writes raw bytes at the offset without serialization; the block returns null because
    // setRange has no result.
    pipelineCore.executeNoRelust(c -> {
      c.setRange(byteKey, value, offset);
      return null;
    });
  }

  @Override
  public Boolean getBit(K key, long offset) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Bit operations work on the stored bytes directly; offset counts bits, not bytes.
    return pipelineCore.execute(c -> c.getBit(byteKey, offset));
  }

  @Override
  public Boolean setBit(K key, long offset, boolean value) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.setBit(byteKey, offset, value));
  }

  @Override
  public Long bitCount(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Counts set bits over the whole stored value; the overload below limits the count to the
    // start and end range.
    return pipelineCore.execute(c -> c.bitCount(byteKey));
  }

  @Override
  public Long bitCount(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.bitCount(byteKey, start, end));
  }

  @Override
  public Long bitOp(RedisStringCommands.BitOperation op, K destKey, K... keys) {
    // The destination and source keys all use the key serializer; the result is stored under
    // byteDestKey.
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // The operation enum is passed through unchanged, and the reply is the length of the stored
    // result.
    return pipelineCore.execute(c -> c.bitOp(op, byteDestKey, byteKeys));
  }

  @Override
  public Long strLen(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Reports the length of the stored bytes, which for a serialized value is the encoded length,
    // not the length of V itself.
    return pipelineCore.execute(c -> c.strLen(byteKey));
  }

  @Override
  public Long rPush(K key, V... values) {
    // Values are encoded in argument order, so they reach the list in that order; the Long reply
    // is the list length afterwards.
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    return pipelineCore.execute(c -> c.rPush(byteKey, byteValues));
  }

  @Override
  public Long lPush(K key, V... values) {
    // Same encoding as rPush; the values are pushed at the head of the list instead.
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    return pipelineCore.execute(c -> c.lPush(byteKey, byteValues));
  }

  @Override
  public Long rPushX(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Pushes only one value; the X variants add nothing when the key does not exist.
    return pipelineCore.execute(c -> c.rPushX(byteKey, byteValue));
  }

  @Override
  public Long lPushX(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.lPushX(byteKey, byteValue));
  }

  @Override
  public Long lLen(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Returns the list length straight from the command, with no decoding.
    return pipelineCore.execute(c -> c.lLen(byteKey));
  }

  @Override
  public List<V> lRange(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // start and end are list indexes passed through unchanged, and vListCallback keeps element
    // order.
    return pipelineCore.execute(c -> c.lRange(byteKey, start, end), vListCallback);
  }

  @Override
  public void lTrim(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Cuts the list to the index range; the block returns null since lTrim has no result.
    pipelineCore.executeNoRelust(c -> {
      c.lTrim(byteKey, start, end);
      return null;
    });
  }

  @Override
  public V lIndex(K key, long index) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The element at the index is decoded with vCallback.
    return pipelineCore.execute(c -> c.lIndex(byteKey, index), vCallback);
  }

  @Override
  public Long lInsert(K key, RedisListCommands.Position where, V pivot, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] bytePivot = valueSerializer.serialize(pivot);
    final byte[] byteValue = valueSerializer.serialize(value);
    // The pivot is matched by bytes, so it must encode exactly like the stored element, which
    // holds when both pass through the same value serializer.
    return pipelineCore.execute(c -> c.lInsert(byteKey, where, bytePivot, byteValue));
  }

  @Override
  public void lSet(K key, long index, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    pipelineCore.executeNoRelust(c -> {
      // Replaces the element at the index; the block returns null because lSet has no result.
      c.lSet(byteKey, index, byteValue);
      return null;
    });
  }

  @Override
  public Long lRem(K key, long count, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Removal matches the encoded value byte for byte; count is passed through unchanged.
    return pipelineCore.execute(c -> c.lRem(byteKey, count, byteValue));
  }

  @Override
  public V lPop(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The popped element is decoded with vCallback; lPop takes from the head and rPop from the
    // tail.
    return pipelineCore.execute(c -> c.lPop(byteKey), vCallback);
  }

  @Override
  public V rPop(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.rPop(byteKey), vCallback);
  }

  @Override
  public List<V> bLPop(int timeout, K... keys) {
    byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // Every element of the reply is decoded with the value serializer by vListCallback, in reply
    // order.
    return pipelineCore.execute(c -> c.bLPop(timeout, byteKeys), vListCallback);
  }

  @Override
  public List<V> bRPop(int timeout, K... keys) {
    byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // Same key encoding as bLPop; the timeout is passed through unchanged.
    return pipelineCore.execute(c -> c.bRPop(timeout, byteKeys), vListCallback);
  }

  @Override
  public V rPopLPush(K srcKey, K dstKey) {
    final byte[] byteSrcKey = keySerializer.serialize(srcKey);
    final byte[] byteDestKey = keySerializer.serialize(dstKey);
    // Both keys are encoded with the key serializer, and the moved element in the reply is decoded
    // with vCallback.
    return pipelineCore.execute(c -> c.rPopLPush(byteSrcKey, byteDestKey), vCallback);
  }

  @Override
  public V bRPopLPush(int timeout, K srcKey, K destKey) {
    final byte[] byteSrcKey = keySerializer.serialize(srcKey);
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    // Blocking form of rPopLPush; the timeout is passed through unchanged and the reply is decoded
    // the same way.
    return pipelineCore.execute(c -> c.bRPopLPush(timeout, byteSrcKey, byteDestKey), vCallback);
  }

  @Override
  public Long sAdd(K key, V... values) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    // Values are encoded in argument order; the Long reply is the number of members that were
    // added.
    return pipelineCore.execute(c -> c.sAdd(byteKey, byteValues));
  }

  @Override
  public Long sRem(K key, V... values) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    // Members are matched by their encoded bytes; the reply counts how many were removed.
    return pipelineCore.execute(c -> c.sRem(byteKey, byteValues));
  }

  @Override
  public V sPop(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // A single popped member is decoded with vCallback.
    return pipelineCore.execute(c -> c.sPop(byteKey), vCallback);
  }

  @Override
  public List<V> sPop(K key, long count) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The count form returns a list decoded by vListCallback, so reply order is kept.
    return pipelineCore.execute(c -> c.sPop(byteKey, count), vListCallback);
  }

  @Override
  public Boolean sMove(K srcKey, K destKey, V value) {
    final byte[] byteSrcKey = keySerializer.serialize(srcKey);
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[] byteValue = valueSerializer.serialize(value);
    // The member is encoded once and moved by those bytes from the source key to the destination
    // key.
    return pipelineCore.execute(c -> c.sMove(byteSrcKey, byteDestKey, byteValue));
  }

  @Override
  public Long sCard(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The member count comes straight from the command, with no decoding.
    return pipelineCore.execute(c -> c.sCard(byteKey));
  }

  @Override
  public Boolean sIsMember(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Membership is tested on encoded bytes, so a value written under a different value serializer
    // does not match.
    return pipelineCore.execute(c -> c.sIsMember(byteKey, byteValue));
  }

  @Override
  public Set<V> sInter(K... keys) {
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // vSetCallback keeps reply order and merges members that decode equal.
    return pipelineCore.execute(c -> c.sInter(byteKeys), vSetCallback);
  }

  @Override
  public Long sInterStore(K destKey, K... keys) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // The Store variants write the result under the encoded destination key and return its size,
    // so nothing needs decoding.
    return pipelineCore.execute(c -> c.sInterStore(byteDestKey, byteKeys));
  }

  @Override
  public Set<V> sUnion(K... keys) {
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // Unlike sInter and sDiff, this inline decoder collects into a hash-based set, so the reply
    // order is not kept; a null reply still stays null.
    return pipelineCore.execute(c -> c.sUnion(byteKeys),
        vs -> {
          if (vs == null) {
            return null;
          }
          return ((Collection<byte[]>)vs).stream().map(bytes -> valueSerializer.deserialize(bytes))
              .collect(Collectors.toSet());
        });
  }

  @Override
  public Long sUnionStore(K destKey, K... keys) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    return pipelineCore.execute(c -> c.sUnionStore(byteDestKey, byteKeys));
  }

  @Override
  public Set<V> sDiff(K... keys) {
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // Members present in the first key but in none of the others, decoded with vSetCallback.
    return pipelineCore.execute(c -> c.sDiff(byteKeys), vSetCallback);
  }

  @Override
  public Long sDiffStore(K destKey, K... keys) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    return pipelineCore.execute(c -> c.sDiffStore(byteDestKey, byteKeys));
  }

  @Override
  public Set<V> sMembers(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // All members are decoded with vSetCallback.
    return pipelineCore.execute(c -> c.sMembers(byteKey), vSetCallback);
  }

  @Override
  public V sRandMember(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.sRandMember(byteKey), vCallback);
  }

  @Override
  public List<V> sRandMember(K key, long count) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The count form returns a list, so repeated picks that Redis returns for a negative count are
    // kept.
    return pipelineCore.execute(c -> c.sRandMember(byteKey, count), vListCallback);
  }

  @Override
  public Boolean zAdd(K key, double score, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Encodes the member and adds it with the given score; the Boolean comes from the command.
    return pipelineCore.execute(c -> c.zAdd(byteKey, score, byteValue));
  }

  @Override
  public Long zAdd(K key, Set<RedisZSetCommands.Tuple> tuples) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The tuples pass through unchanged, so their member bytes must already be encoded by the
    // caller; valueSerializer is not applied here.
    return pipelineCore.execute(c -> c.zAdd(byteKey, tuples));
  }

  @Override
  public Long zRem(K key, V... values) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < byteValues.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    // Members are encoded in argument order and removed by byte match; the reply counts removals.
    return pipelineCore.execute(c -> c.zRem(byteKey, byteValues));
  }

  @Override
  public Double zIncrBy(K key, double increment, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Returns the member's new score after the increment.
    return pipelineCore.execute(c -> c.zIncrBy(byteKey, increment, byteValue));
  }

  @Override
  public Long zRank(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Rank is found by the encoded member; zRevRank below counts from the highest score.
    return pipelineCore.execute(c -> c.zRank(byteKey, byteValue));
  }

  @Override
  public Long zRevRank(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.zRevRank(byteKey, byteValue));
  }

  @Override
  public Set<V> zRange(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Index range by rank, and decoding goes through vSetCallback.
    return pipelineCore.execute(c -> c.zRange(byteKey, start, end), vSetCallback);
  }

  @Override
  public Set<RedisZSetCommands.Tuple> zRangeWithScores(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The WithScores variants return Tuple objects with no callback, so their member bytes are not
    // decoded with valueSerializer.
    return pipelineCore.execute(c -> c.zRangeWithScores(byteKey, start, end));
  }

  @Override
  public Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zRangeByScoreWithScores(byteKey, range, limit));
  }

  @Override
  public Set<V> zRevRange(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Same decoding as zRange; the reply arrives highest score first.
    return pipelineCore.execute(c -> c.zRevRange(byteKey, start, end), vSetCallback);
  }

  @Override
  public Set<RedisZSetCommands.Tuple> zRevRangeWithScores(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zRevRangeWithScores(byteKey, start, end));
  }

  @Override
  public Set<V> zRevRangeByScore(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Range and limit are passed through unchanged, and members are decoded with vSetCallback.
    return pipelineCore.execute(c -> c.zRevRangeByScore(byteKey, range, limit), vSetCallback);
  }

  @Override
  public Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zRevRangeByScoreWithScores(byteKey, range, limit));
  }

  @Override
  public Long zCount(K key, RedisZSetCommands.Range range) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Counts members whose score falls in the range; no decoding is needed.
    return pipelineCore.execute(c -> c.zCount(byteKey, range));
  }

  @Override
  public Long zCard(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zCard(byteKey));
  }

  @Override
  public Double zScore(K key, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteValue = valueSerializer.serialize(value);
    // The score is looked up by the encoded member.
    return pipelineCore.execute(c -> c.zScore(byteKey, byteValue));
  }

  @Override
  public Long zRemRange(K key, long start, long end) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Removes by rank index, while zRemRangeByScore removes by score range.
    return pipelineCore.execute(c -> c.zRemRange(byteKey, start, end));
  }

  @Override
  public Long zRemRangeByScore(K key, RedisZSetCommands.Range range) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zRemRangeByScore(byteKey, range));
  }

  @Override
  public Long zUnionStore(K destKey, K... sets) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteSets = new byte[sets.length][];
    for (int i = 0; i < byteSets.length; i++) {
      byteSets[i] = keySerializer.serialize(sets[i]);
    }
    // The destination and source keys are encoded with the same key serializer, and the reply is
    // the size of the stored result.
    return pipelineCore.execute(c -> c.zUnionStore(byteDestKey, byteSets));
  }

  @Override
  public Long zUnionStore(K destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, K... sets) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteSets = new byte[sets.length][];
    for (int i = 0; i < byteSets.length; i++) {
      byteSets[i] = keySerializer.serialize(sets[i]);
    }
    // The aggregate and weights are passed through unchanged; the weights line up with the sets by
    // position.
    return pipelineCore.execute(c -> c.zUnionStore(byteDestKey, aggregate, weights, byteSets));
  }

  @Override
  public Long zInterStore(K destKey, K... sets) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteSets = new byte[sets.length][];
    for (int i = 0; i < byteSets.length; i++) {
      byteSets[i] = keySerializer.serialize(sets[i]);
    }
    return pipelineCore.execute(c -> c.zInterStore(byteDestKey, byteSets));
  }

  @Override
  public Long zInterStore(K destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, K... sets) {
    final byte[] byteDestKey = keySerializer.serialize(destKey);
    final byte[][] byteSets = new byte[sets.length][];
    for (int i = 0; i < byteSets.length; i++) {
      byteSets[i] = keySerializer.serialize(sets[i]);
    }
    return pipelineCore.execute(c -> c.zInterStore(byteDestKey, aggregate, weights, byteSets));
  }

  @Override
  public Cursor<RedisZSetCommands.Tuple> zScan(K key, ScanOptions options) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The cursor is returned as produced, so its tuples carry raw member bytes.
    return pipelineCore.execute(c -> c.zScan(byteKey, options));
  }

  @Override
  public Set<V> zRangeByScore(K key, String min, String max, long offset, long count) {
    final byte[] byteKey = keySerializer.serialize(key);
    // min and max are strings passed to the command unchanged, and offset and count limit the
    // result.
    return pipelineCore.execute(c -> c.zRangeByScore(byteKey, min, max, offset, count), vSetCallback);
  }

  @Override
  public Set<V> zRangeByScore(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.zRangeByScore(byteKey, range, limit), vSetCallback);
  }

  @Override
  public Set<V> zRangeByLex(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The lexicographic range compares encoded member bytes, and vSetCallback decodes the result.
    return pipelineCore.execute(c -> c.zRangeByLex(byteKey, range, limit), vSetCallback);
  }

  @Override
  public Boolean hSet(K key, HK field, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    final byte[] byteValue = valueSerializer.serialize(value);
    // Three serializers meet here: the key with keySerializer, the field with hashKeySerializer
    // and the value with valueSerializer.
    return pipelineCore.execute(c -> c.hSet(byteKey, byteField, byteValue));
  }

  @Override
  public Boolean hSetNX(K key, HK field, V value) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    final byte[] byteValue = valueSerializer.serialize(value);
    return pipelineCore.execute(c -> c.hSetNX(byteKey, byteField, byteValue));
  }

  @Override
  public V hGet(K key, HK field) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    // The field is encoded with hashKeySerializer, and the stored value is decoded with vCallback.
    return pipelineCore.execute(c -> c.hGet(byteKey, byteField), vCallback);
  }

  @Override
  public List<V> hMGet(K key, HK... fields) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteFields = new byte[fields.length][];
    for (int i = 0; i < byteFields.length; i++) {
      byteFields[i] = hashKeySerializer.serialize(fields[i]);
    }
    // Fields are encoded in order, and vListCallback keeps the values aligned with them by
    // position.
    return pipelineCore.execute(c -> c.hMGet(byteKey, byteFields), vListCallback);
  }

  @Override
  public void hMSet(K key, Map<HK, V> hashes) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The map is sized to the input; byte[] map keys compare by identity, so fields that encode to
    // equal bytes still make separate entries.
    final Map<byte[], byte[]> byteHashes = new HashMap<>(hashes.size());
    hashes.forEach((k, v) -> byteHashes.put(hashKeySerializer.serialize(k), valueSerializer.serialize(v)));
    pipelineCore.executeNoRelust(c -> {
      c.hMSet(byteKey, byteHashes);
      return null;
    });
  }

  @Override
  public Long hIncrBy(K key, HK field, long delta) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    // Field increments return the new value; the double overload below uses the floating-point
    // form.
    return pipelineCore.execute(c -> c.hIncrBy(byteKey, byteField, delta));
  }

  @Override
  public Double hIncrBy(K key, HK field, double delta) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    return pipelineCore.execute(c -> c.hIncrBy(byteKey, byteField, delta));
  }

  @Override
  public Boolean hExists(K key, HK field) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteField = hashKeySerializer.serialize(field);
    // The field is matched by its encoded bytes.
    return pipelineCore.execute(c -> c.hExists(byteKey, byteField));
  }

  @Override
  public Long hDel(K key, HK... fields) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteFields = new byte[fields.length][];
    for (int i = 0; i < byteFields.length; i++) {
      byteFields[i] = hashKeySerializer.serialize(fields[i]);
    }
    // Fields are encoded in order; the reply counts how many fields were removed.
    return pipelineCore.execute(c -> c.hDel(byteKey, byteFields));
  }

  @Override
  public Long hLen(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Number of fields in the hash, straight from the command.
    return pipelineCore.execute(c -> c.hLen(byteKey));
  }

  @Override
  public Set<HK> hKeys(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Field names are decoded with hashKeySerializer by hkSetCallback, so their order is not kept.
    return pipelineCore.execute(c -> c.hKeys(byteKey), hkSetCallback);
  }

  @Override
  public List<V> hVals(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Values come back decoded in reply order by vListCallback.
    return pipelineCore.execute(c -> c.hVals(byteKey), vListCallback);
  }

  @Override
  public Map<HK, V> hGetAll(K key) {
    final byte[] byteKey = keySerializer.serialize(key);
    // A null reply stays null; otherwise the fields and values are decoded into a new map.
    return pipelineCore.execute(c -> c.hGetAll(byteKey),
        maps -> {
          if (maps == null) {
            return null;
          }
          // Fields that decode to equal HK values collapse into one entry, the one written last
          // winning, and the HashMap does not keep the reply order.
          final Map<HK, V> rets = new HashMap<>(((Map<byte[], byte[]>) maps).size());
          ((Map<byte[], byte[]>) maps).forEach((k,v) -> rets.put(hashKeySerializer.deserialize(k), valueSerializer.deserialize(v)));
          return rets;
        });
  }

  @Override
  public void scriptFlush() {
    // The block returns null since scriptFlush has no result; scriptKill below follows the same
    // pattern.
    pipelineCore.executeNoRelust(c -> {
      c.scriptFlush();
      return null;
    });
  }

  @Override
  public void scriptKill() {
    pipelineCore.executeNoRelust(c -> {
      c.scriptKill();
      return null;
    });
  }

  @Override
  public String scriptLoad(String script) {
    // The script text is encoded with String.getBytes(), the platform default charset, and the
    // reply is returned unchanged.
    return pipelineCore.executeNoRelust(c -> c.scriptLoad(script.getBytes()));
  }

  @Override
  public List<Boolean> scriptExists(String... scriptShas) {
    // Element types are not checked until a caller reads them.
    return pipelineCore.executeNoRelust(c -> c.scriptExists(scriptShas));
  }

  @Override
  public <T> T eval(String script, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
    // numKeys tells the script how many leading entries of keysAndArgs are keys; the arrays are
    // passed through without serialization.
    return pipelineCore.execute(c -> c.eval(script.getBytes(), returnType, numKeys, keysAndArgs));
  }

  @Override
  public <T> T evalSha(String scriptSha, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
    // The SHA is passed as a String and keysAndArgs go through unchanged; the generic result is
    // handed back unchecked.
    return pipelineCore.executeNoRelust(c -> c.evalSha(scriptSha, returnType, numKeys, keysAndArgs));
  }

  @Override
  public Long geoAdd(K key, Point point, V member) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteMember = valueSerializer.serialize(member);
    // The member is encoded with the value serializer, and the point passes through unchanged.
    return pipelineCore.execute(c -> c.geoAdd(byteKey, point, byteMember));
  }

  @Override
  public Long geoAdd(K key, Map<V, Point> memberCoordinateMap) {
    final byte[] byteKey = keySerializer.serialize(key);
    // Member names are encoded with the value serializer; byte[] keys compare by identity, so each
    // source entry stays its own entry.
    final Map<byte[], Point> memberBytesCoordinateMap = new HashMap<>();
    memberCoordinateMap.forEach((k, p) ->
        memberBytesCoordinateMap.put(valueSerializer.serialize(k), p));
    return pipelineCore.execute(c -> c.geoAdd(byteKey, memberBytesCoordinateMap));
  }

  @Override
  public Long geoAdd(K key, Iterable<RedisGeoCommands.GeoLocation<V>> locations) {
    final byte[] byteKey = keySerializer.serialize(key);
    // A LinkedList keeps the order in which the Iterable yields the locations, and each name is
    // encoded while its point is kept.
    final List<RedisGeoCommands.GeoLocation<byte[]>> byteLocations =new LinkedList<>();
    locations.forEach(
        t -> byteLocations.add(new RedisGeoCommands.GeoLocation<>(valueSerializer.serialize(t.getName()), t.getPoint())
    ));
    return pipelineCore.execute(c -> c.geoAdd(byteKey, byteLocations));
  }

  @Override
  public Distance geoDist(K key, V member1, V member2) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteMember1 = valueSerializer.serialize(member1);
    final byte[] byteMember2= valueSerializer.serialize(member2);
    // Distance between two encoded members; the overload below passes a Metric for the unit.
    return pipelineCore.execute(c -> c.geoDist(byteKey, byteMember1, byteMember2));
  }

  @Override
  public Distance geoDist(K key, V member1, V member2, Metric metric) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteMember1 = valueSerializer.serialize(member1);
    final byte[] byteMember2= valueSerializer.serialize(member2);
    return pipelineCore.execute(c -> c.geoDist(byteKey, byteMember1, byteMember2, metric));
  }

  @Override
  public List<String> geoHash(K key, V... members) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteMembers = new byte[members.length][];
    for (int i = 0; i < byteMembers.length; i++) {
      byteMembers[i] = valueSerializer.serialize(members[i]);
    }
    // The geohash strings come back in member order, with no decoding.
    return pipelineCore.execute(c -> c.geoHash(byteKey, byteMembers));
  }

  @Override
  public List<Point> geoPos(K key, V... members) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteMembers = new byte[members.length][];
    for (int i = 0; i < byteMembers.length; i++) {
      byteMembers[i] = valueSerializer.serialize(members[i]);
    }
    // Positions are returned as Point objects in member order.
    return pipelineCore.execute(c -> c.geoPos(byteKey, byteMembers));
  }

  @Override
  public GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadius(K key, Circle within) {
    final byte[] byteKey = keySerializer.serialize(key);
    // The results are returned as given with no callback, so location names are not decoded with
    // valueSerializer despite the V in the return type.
    return pipelineCore.execute(c -> c.geoRadius(byteKey, within));
  }

  @Override
  public GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadius(K key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
    final byte[] byteKey = keySerializer.serialize(key);
    return pipelineCore.execute(c -> c.geoRadius(byteKey, within, args));
  }

  @Override
  public GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadiusByMember(K key, V member, Distance radius) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteMember = valueSerializer.serialize(member);
    // The centre member is encoded with the value serializer, and the radius passes through
    // unchanged.
    return pipelineCore.execute(c -> c.geoRadiusByMember(byteKey, byteMember, radius));
  }

  @Override
  public GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadiusByMember(K key, V member, Distance radius,
                                                                       RedisGeoCommands.GeoRadiusCommandArgs args) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[] byteMember = valueSerializer.serialize(member);
    return pipelineCore.execute(c -> c.geoRadiusByMember(byteKey, byteMember, radius, args));
  }

  @Override
  public Long geoRemove(K key, V... members) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteMembers = new byte[members.length][];
    for (int i = 0; i < byteMembers.length; i++) {
      byteMembers[i] = valueSerializer.serialize(members[i]);
    }
    // Geo members are stored as sorted-set members, so removal matches the encoded bytes.
    return pipelineCore.execute(c -> c.geoRemove(byteKey, byteMembers));
  }


  @Override
  public Long pfAdd(K key, V... values) {
    final byte[] byteKey = keySerializer.serialize(key);
    final byte[][] byteValues = new byte[values.length][];
    for (int i = 0; i < byteValues.length; i++) {
      byteValues[i] = valueSerializer.serialize(values[i]);
    }
    // Values are encoded before being added to the estimate; equal encodings count once.
    return pipelineCore.execute(c -> c.pfAdd(byteKey, byteValues));
  }

  @Override
  public Long pfCount(K... keys) {
    final byte[][] byteKeys = new byte[keys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(keys[i]);
    }
    // With several keys the count is of their combined estimate.
    return pipelineCore.execute(c -> c.pfCount(byteKeys));
  }

  @Override
  public void pfMerge(K destinationKey, K... sourceKeys) {
    final byte[] byteDestKey = keySerializer.serialize(destinationKey);
    final byte[][] byteKeys = new byte[sourceKeys.length][];
    for (int i = 0; i < byteKeys.length; i++) {
      byteKeys[i] = keySerializer.serialize(sourceKeys[i]);
    }
    // Merges the encoded source keys into the destination; the block returns null because pfMerge
    // has no result.
    pipelineCore.executeNoRelust(c -> {
      c.pfMerge(byteDestKey, byteKeys);
      return null;
    });
  }
}
