/*
 * Indexes coordinate-system transformations in three maps: by (source, target) pair, by target
 * then source, and by source then target. put and remove update all three together, so getTransTo
 * and getTransFrom can return the transformations reaching or leaving a system without a scan. A
 * pair holds one transformation at a time, and putting another with the same source and target
 * replaces it in every map. Lookups build a fresh Pair each time, so they find entries only if
 * Pair compares its members by value.
 */
package tellevia.geometry;

import tellevia.util.Pair;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 座標系変換の辞書表現を提供する。
 * 
 */
public class CoordinateSystemTransformationDictionary {

	private Map<Pair<CoordinateSystem, CoordinateSystem>, CoordinateSystemTransformation> transMap;
	/**
	 * Keyed by target system; each inner map goes from source system to the transformation.
	 */
	private Map<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> targetMap;
	/**
	 * Keyed by source system; each inner map goes from target system to the transformation.
	 */
	private Map<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> sourceMap;

	public CoordinateSystemTransformationDictionary() {
		transMap = new HashMap<Pair<CoordinateSystem, CoordinateSystem>, CoordinateSystemTransformation>();
		targetMap = new HashMap<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>>();
		sourceMap = new HashMap<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>>();
	}

	public void put(CoordinateSystemTransformation trans) {
		// transMapの更新
		CoordinateSystem sourceCS = trans.getSourceCS();
		CoordinateSystem targetCS = trans.getTargetCS();
		transMap.put(new Pair<CoordinateSystem, CoordinateSystem>(sourceCS, targetCS), trans);

		// targetMapの更新
		Map<CoordinateSystem, CoordinateSystemTransformation> t = targetMap.get(targetCS);
		// An inner map is created the first time a system appears and is stored before filling, so
		// later transformations for that system land in the same map.
		if(t == null) {
			// put & get trick..
			t = new HashMap<CoordinateSystem, CoordinateSystemTransformation>();
			targetMap.put(targetCS, t);
		}
		t.put(sourceCS, trans);

		// sourceMapの更新
		Map<CoordinateSystem, CoordinateSystemTransformation> s = sourceMap.get(sourceCS);
		if(s == null) {
			// put & get trick..
			s = new HashMap<CoordinateSystem, CoordinateSystemTransformation>();
			sourceMap.put(sourceCS, s);
		}
		s.put(targetCS, trans);
	}

	public CoordinateSystemTransformation get(CoordinateSystem sourceCS,
		CoordinateSystem targetCS) {
		return transMap.get(new Pair<CoordinateSystem, CoordinateSystem>(sourceCS,
			targetCS));
	}

	/**
	 * Returns the live inner map, or null when nothing ends at targetCS. The map is never empty,
	 * because remove drops inner maps that become empty.
	 */
	public Map<CoordinateSystem, CoordinateSystemTransformation> getTransTo(
		CoordinateSystem targetCS) {
		return targetMap.get(targetCS);
	}

	public Map<CoordinateSystem, CoordinateSystemTransformation> getTransFrom(
		CoordinateSystem sourceCS) {
		return sourceMap.get(sourceCS);
	}

	/**
	 * Matches by source and target, not by identity, so any transformation with the same pair
	 * removes the stored one. When the pair is absent, it returns null and leaves the other two
	 * maps untouched.
	 */
	public CoordinateSystemTransformation remove(CoordinateSystemTransformation trans) {
		// transMapの更新
		CoordinateSystem sourceCS = trans.getSourceCS();
		CoordinateSystem targetCS = trans.getTargetCS();
		CoordinateSystemTransformation removed = transMap.remove(new Pair<CoordinateSystem, CoordinateSystem>(sourceCS, targetCS));
		if(removed == null)
			return removed;

		// sourceMapの更新
		Map<CoordinateSystem, CoordinateSystemTransformation> s = sourceMap.get(sourceCS);
		assert s != null;
		s.remove(targetCS);
		if(s.isEmpty()) {
			sourceMap.remove(sourceCS);
		}
		
		// targetMapの更新
		Map<CoordinateSystem, CoordinateSystemTransformation> t = targetMap.get(targetCS);
		assert t != null;
		t.remove(sourceCS);
		if(t.isEmpty()) {
			targetMap.remove(targetCS);
		}
		
		return removed;
	}
	
	/**
	 * Rebuilds all three maps by re-putting each transformation. The transformation objects
	 * themselves are shared with the original.
	 */
	public CoordinateSystemTransformationDictionary clone() {
		CoordinateSystemTransformationDictionary ret = new CoordinateSystemTransformationDictionary();

		for(CoordinateSystemTransformation trans : transMap.values()) {
			ret.put(trans);
		}
		
		return ret;
	}
	
	public Map<Pair<CoordinateSystem, CoordinateSystem>, CoordinateSystemTransformation> getAllTransform() {
		// Returns the live pair map; changes made through it do not reach targetMap or sourceMap.
		return this.transMap;
	}
	
	/**
	 * Prints the pairs first, then the source index, then the target index, each in HashMap
	 * iteration order.
	 */
	public void debugPrint(PrintStream out) {
		for(CoordinateSystemTransformation trans : transMap.values()) {
			out.println("[" + trans.getSourceCS().getSrsName() + "] -> " + "[" + trans.getTargetCS().getSrsName() + "]");
		}
		
		for(Map.Entry<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> s: sourceMap.entrySet()) {
			out.println("sourceMap[" + s.getKey().getSrsName() + "]");
			for(CoordinateSystem t: s.getValue().keySet()) {
				out.println(" -> [" + t.getSrsName() + "]");
			}
		}
		
		for(Map.Entry<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> t: targetMap.entrySet()) {
			out.println("targetMap[" + t.getKey().getSrsName() + "]");
			for(CoordinateSystem s: t.getValue().keySet()) {
				out.println(" <- [" + s.getSrsName() + "]");
			}
		}
	}
}
