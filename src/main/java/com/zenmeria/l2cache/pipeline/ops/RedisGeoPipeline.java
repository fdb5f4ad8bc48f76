/*
 * Declares Redis geo commands keyed by K with members of type V, using Spring Data's Point,
 * Distance, Circle and GeoResults types for coordinates and answers.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;
import java.util.Map;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;

/**
 * Redis geo commands over key type K and member type V.
 */
public interface RedisGeoPipeline<K, V> {
    Long geoAdd(K key, Point point, V member);
    /**
     * Adds many members to one key in one call, each map entry pairing a member with its point.
     */
    Long geoAdd(K key, Map<V, Point> memberCoordinateMap);
    Long geoAdd(K key, Iterable<RedisGeoCommands.GeoLocation<V>> locations);
    Distance geoDist(K key, V member1, V member2);
    /**
     * Metric sets the unit of the returned Distance; the three-argument form names no unit.
     */
    Distance geoDist(K key, V member1, V member2, Metric metric);
    /**
     * One entry per requested member, in the order given.
     */
    List<String> geoHash(K key, V... members);
    List<Point> geoPos(K key, V... members);
    GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadius(K key, Circle within);
    /**
     * GeoRadiusCommandArgs adds options such as distances, coordinates, sorting or a result limit
     * to the Circle search.
     */
    GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadius(K key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args);
    /**
     * Searches around an existing member's stored position rather than a given point.
     */
    GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadiusByMember(K key, V member, Distance radius);
    GeoResults<RedisGeoCommands.GeoLocation<V>> geoRadiusByMember(K key, V member, Distance radius, RedisGeoCommands.GeoRadiusCommandArgs args);
    Long geoRemove(K key, V... members);
}
