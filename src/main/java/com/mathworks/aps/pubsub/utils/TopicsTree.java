package com.mathworks.aps.pubsub.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 *Implements a topic-Tree that supports validation of topic names according to matching rules.
 *
 *
 * <p> Supports add and remove methods that are used to add/remove values into the tree.
 * The operation includes specification of the leaf location using a valid topic string.
 *
 *  <p> The <b>get</b> method retrieves all values that match a given topic. 
 *  
 *
 * @param <V> Paylaod object type
 * 
 */
public class TopicsTree<V> {

	/*
	 * Root of matching tree
	 */
	private TreeNode<V> root = new TreeNode<V>();

	/**
	 * Add a value into the tree at the location specified by <i>topic</i>.
	 * Values with invalid topic names will fail to put.
	 * 
	 * @param topic Topic of logical location at which an element will be added.
	 * @param value Tree data element.
	 */
	public void put(String topic, V value) throws IllegalArgumentException {

		// validate topic
		if (!TopicsUtils.isValidTopic(topic)) {
			// Also reached for a null topic, because isValidTopic rejects null.
			throw new IllegalArgumentException("Invalid topic : " + topic);
		}
		
		// A valid topic starts with '/', so the first token is already the first element:
		// "/Cat/Dog" yields "Cat", then "Dog".
		StringTokenizer st = new StringTokenizer(topic, "/");

		// call recursive method to put value at the right location
		put(st, root, value);

	}

	/*
	 * Recursive method to add element into the tree
	 */
	private void put(StringTokenizer st, TreeNode<V> node, V value) {

		// if no more tokens, nothing to do
		if (!st.hasMoreTokens()) {
			return;
		}

		// get the next sub element
		String subElement = st.nextToken();

		boolean hasMoreElements = st.hasMoreTokens();

		// if we are at the final element the sub element will be added to a Set of other objects
		if (!hasMoreElements) {
			// get the set associated with the subElement, none exists, create a new set and add object into it
			Set<V> setOfVs = node.leafsMap.get(subElement);

			// new set is required to hold different objects associated with same topic
			if (setOfVs == null) {
				setOfVs = new HashSet<V>();
				node.leafsMap.put(subElement, setOfVs);
			}
			
			// add new object
			setOfVs.add(value);
		} else {
			// Get the sub tree if exists, if not create one and continue the put
			TreeNode<V> subRoot = node.nodesMap.get(subElement);
			
			// One name can key both maps in the same node: "/Cat" is a root leaf, while "/Cat/Dog"
			// needs a Cat branch.
			if (subRoot == null) {
				subRoot = new TreeNode<V>();
				node.nodesMap.put(subElement, subRoot);
			}

			put(st, subRoot, value);
		}

	}

	/**
	 * Remove a data value from the tree at the location specified by <i>topic</i>.
	 * Values with invalid topic names will fail to remove a value from the tree with
	 * an IllegalArgumentException.
	 * 
	 * @param topic
	 *            Logical location to delete from
	 * @param value
	 *            Exact object instance to delete
	 * @return <b>true</b> if value removed, otherwise <b>false</b>.
	 */
	public boolean remove(String topic, V value) throws IllegalArgumentException {

		// validate topic
		if (!TopicsUtils.isValidTopic(topic)) {
			throw new IllegalArgumentException("Invalid topic : " + topic);
		}

		StringTokenizer st = new StringTokenizer(topic, "/");

		return remove(st, root, value);
	}

	/*
	 * Recursive method to delete element from a tree branch
	 */
	private boolean remove(StringTokenizer st, TreeNode<V> node, V value) {

		// Not reached from the public remove: a valid topic has at least one token, and recursion
		// only happens while tokens remain.
		if (!st.hasMoreTokens()) {
			// this is a issue in the processing logic or invalid client request
			return false;
		}

		String subElement = st.nextToken();

		if (!st.hasMoreTokens()) {
			// at the leaf, getting set of objects and remove value from set
			Set<V> setOfVs = node.leafsMap.get(subElement);
			if (setOfVs == null) {
				return false;
			}

			// Values are matched by equals and hashCode, as HashSet does.
			boolean removeResult = setOfVs.remove(value);

			// if set is now empty, release resources and remove set
			if (setOfVs.size() == 0) {
				// Only the leaf entry is dropped here; branch nodes stay in nodesMap even when
				// they become empty.
				node.leafsMap.remove(subElement);
			}

			return removeResult;

		} else {
			// get sub tree and perform the recursive removal
			TreeNode<V> subRoot = node.nodesMap.get(subElement);
			if (subRoot == null) {
				// There is no such node,
				return false;
			}

			return remove(st, subRoot, value);
		}
	}

	/**
	 * Retrieve objects at the <i>topic</i> logical location in the tree.
	 * 
	 * <p>
	 * Unlike Map or List <b>get</b>, this <b>get</b> method involves resolution
	 * of a full tree match and may include multiple elements from different
	 * locations.
	 * 
	 * @param topic Logical location to search
	 * @return Set of all elements at <i>topic</i> and sub tree
	 */
	public Set<V> get(String topic) throws IllegalArgumentException {

		// validate topic
		if (!TopicsUtils.isValidTopic(topic)) {
			throw new IllegalArgumentException("Invalid topic : " + topic);
		}

		StringTokenizer st = new StringTokenizer(topic, "/");

		// init a uniqueSet
		Set<V> matchedSet = new HashSet<V>();

		// perform recursively 
		get(st, root, matchedSet);

		// A new set is built on every call, so changing it leaves the tree unchanged, though the
		// elements themselves are shared.
		return matchedSet;

	}

	/*
	 * Recursive method to tree search and retrieve all elements that match
	 * given topic.
	 */
	private void get(StringTokenizer st, TreeNode<V> node, Set<V> matchedSet) {

		// accept only valid tree and valid topic
		if (!st.hasMoreTokens() || node == null) {
			return;
		}

		String subElement = st.nextToken();

		// if not a leaf don't look for objects
		boolean hasMoreElements = st.hasMoreTokens();

		// This is the query's last element. A "*" or "**" in the query collects stored values
		// whatever their keys, wildcard keys included.
		if (!hasMoreElements) {
			// if reading all leafs just add each set
			if (subElement.equals("*")) {
				for (Set<V> set : node.leafsMap.values()) {
					matchedSet.addAll(set);
				}
				// A "*" query reads this node's leaves only and never enters deeper branches.
				return;
			}

			// if this is indeed reading all leafs under this node, yes
			if (subElement.equals("**")) {
				// add thie level elements
				for (Set<V> set : node.leafsMap.values()) {
					matchedSet.addAll(set);
				}

				// add all other sub tree elements (recursively)
				for (Map.Entry<String, TreeNode<V>> entry : node.nodesMap.entrySet()) {
					getAllLeafs(entry.getValue(), matchedSet);
				}

				return;
			}

			// first add any (*) elements to set
			Set<V> oneWildCardSet = node.leafsMap.get("*");
			if (oneWildCardSet != null) {
				matchedSet.addAll(oneWildCardSet);
			}
			
			// then add any (**) elements to set
			Set<V> twoWildCardSet = node.leafsMap.get("**");
			if (twoWildCardSet != null) {
				matchedSet.addAll(twoWildCardSet);
			}

			// now add any elements with current sub element name
			Set<V> subElementSet = node.leafsMap.get(subElement);
			if (subElementSet != null) {
				matchedSet.addAll(subElementSet);
			}

		} else {
			// not final element, look for (**) at this node if found take all
			// elements (same level and all other sub tree)
			Set<V> twoWildCardSet = node.leafsMap.get("**");
			if (twoWildCardSet != null) {
				matchedSet.addAll(twoWildCardSet);
			}

			// look for sub tree and continue the search
			TreeNode<V> subRoot = node.nodesMap.get(subElement);
			if (subRoot != null) {
				get(st, subRoot, matchedSet);
			}
		}
	}

	/*
	 * Gets all leafs of a sub tree
	 */
	private void getAllLeafs(TreeNode<V> node, Set<V> matchedSet) {
		// accept only valid tree and valid topic
		if (node == null) {
			return;
		}

		for (Set<V> set : node.leafsMap.values()) {
			matchedSet.addAll(set);
		}

		for (Map.Entry<String, TreeNode<V>> entry : node.nodesMap.entrySet()) {
			getAllLeafs(entry.getValue(), matchedSet);
		}
	}

	/**
	 * Prints the tree
	 */
	public void print() {
		if (root == null) {
			return;
		}
		root.print(0);
	}

	/*
	 * Tree node
	 */
	private static class TreeNode<V> {
		/*
		 * Sub-Elements of the current sub tree root, these elements include the
		 * key and the set of elements. The leafsMap does not contain other sub
		 * tree objects. The set of objects that are linked to the same topic
		 * create a Set
		 */
		Map<String, Set<V>> leafsMap;

		/*
		 * Branch sub tree nodes under the current root, these elements will be
		 * travered further on a exact or wildcard match
		 */
		Map<String, TreeNode<V>> nodesMap;

		/*
		 * Init a new object
		 */
		TreeNode() {
			/*
			 * Init structures
			 */
			leafsMap = new HashMap<String, Set<V>>();

			nodesMap = new HashMap<String, TreeNode<V>>();

		}

		/*
		 * Recursively print the tree
		 */
		private void print(int level) {
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0; i < level; i++) {
				strbuf.append("\t");
			}
			String indent = strbuf.toString();

			for (Map.Entry<String, Set<V>> entry : leafsMap.entrySet()) {

				// Keys and sets are printed with toString, and each level adds one more tab.
				System.out.println(indent + "\t" + entry.getKey() + " , "
						+ entry.getValue());
			}

			for (Map.Entry<String, TreeNode<V>> entry : nodesMap.entrySet()) {
				System.out.println(indent + "\t" + entry.getKey() + " -> ");

				entry.getValue().print(level + 1);
			}
		}

	}
	
}
