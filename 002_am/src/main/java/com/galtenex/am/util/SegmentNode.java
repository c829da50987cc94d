/*
 * Builds a tree from pairs of node uuid and parent uuid, and answers ancestry and descendant
 * queries on it. buildTree links each node to its direct parent as entries arrive, creating
 * placeholder parents for uuids not yet seen. It then picks a root and calls setAncestors, which
 * gives every node reachable from the root its full ancestor chain, nearest first. The returned
 * SegmentTreeResult holds the uuid lookup map and the root. Its addLeaf grows the tree afterwards
 * by swapping in a copied children map instead of editing the one readers may be iterating.
 */
package com.galtenex.am.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SegmentNode {

	private static final Logger log = LogManager.getLogger(SegmentNode.class);

	public final String uuid;
	/**
	 * For nodes reachable from the root after buildTree, the list runs nearest first: the direct
	 * parent, then its parent, up to the root. The root's list is empty.
	 */
	private final List<SegmentNode> ancestors = new ArrayList<SegmentNode>();
	/**
	 * Keyed by child uuid. addLeaf replaces the whole map rather than putting into it, so a loop
	 * over the previous map never sees it change. The field is volatile, so the new map is visible
	 * to other threads.
	 */
	private volatile Map<String, SegmentNode> childrens = new HashMap<String, SegmentNode>();

	public SegmentNode(String uuid) {
		this.uuid = uuid;
	}

	public void addAncestor(SegmentNode parent) {
		ancestors.add(parent);
	}

	public void addChild(SegmentNode child) {
		childrens.put(child.uuid, child);
	}

	/**
	 * Checks only the stored ancestor list, so once setAncestors or addLeaf has filled the chain,
	 * it is true for any ancestor, not just the parent. A node is never reported as its own
	 * descendant.
	 */
	public boolean isDescendantOf(String ancestorUUID) {
		for (SegmentNode i : ancestors) {
			if (i.uuid.equals(ancestorUUID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks depth first, with each child immediately followed by its whole subtree. Sibling order
	 * follows HashMap iteration and is not fixed. A new list is built on every call.
	 */
	public Collection<SegmentNode> getDescendants() {
		LinkedList<SegmentNode> descendants = new LinkedList<SegmentNode>();
		for (SegmentNode i : childrens.values()) {
			descendants.add(i);
			descendants.addAll(i.getDescendants());
		}
		return descendants;
	}

	/**
	 * Same walk as getDescendants, but only nodes that have children are kept. Since a leaf has
	 * nothing below it, skipping a leaf drops no branch.
	 */
	public Collection<SegmentNode> getDescendantsExceptTheLeaves() {
		LinkedList<SegmentNode> descendants = new LinkedList<SegmentNode>();
		for (SegmentNode i : childrens.values()) {
			if (!i.childrens.isEmpty()) {
				// just to ensure we only consider "branch", rather than leaves
				descendants.add(i);
				descendants.addAll(i.getDescendantsExceptTheLeaves());
			}
		}
		return descendants;
	}

	public Collection<SegmentNode> getAncestors() {
		return ancestors;
	}

	private synchronized void replaceChildren(Map<String, SegmentNode> children) {
		this.childrens = children;
	}

	/**
	 * Renders one line per node, indented two spaces per level, with the ancestor uuids in
	 * brackets nearest first. In the tree built by main, node 21 sits at level 2 and prints as "
	 * + uuid=21 (2, 0, )".
	 */
	public String dump(int indentLevel) {
		StringBuilder sb = new StringBuilder();
		String indent = "";
		for (int i = 0; i < indentLevel; i++) {
			indent += "  ";
		}
		sb.append(indent).append("+ uuid=").append(uuid);
		if (!ancestors.isEmpty()) {
			sb.append(" (");
			for (SegmentNode s : ancestors) {
				sb.append(s.uuid).append(", ");
			}
			sb.append(')');
		}
		if (!childrens.isEmpty()) {
			for (SegmentNode s : childrens.values()) {
				sb.append('\n').append(s.dump(indentLevel + 1));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		try {
			StringBuilder sb = new StringBuilder(getClass().getSimpleName());
			sb.append(':').append(uuid);
			if (ancestors != null && !ancestors.isEmpty()) {
				sb.append(" (");
				// Walks the ancestors backwards so the root comes first, giving for example
				// "SegmentNode:21 (0/2/)".
				for (int i = ancestors.size() - 1; i >= 0; i--) {
					SegmentNode s = ancestors.get(i);
					sb.append(s.uuid).append("/");
				}
				sb.append(')');
			}
			return sb.toString();
		} catch (Throwable t) {
			// Any failure while building the text falls back to Object's default form.
			return super.toString();
		}
	}

	public static class SegmentTreeResult {

		public final Map<String, SegmentNode> nodes;
		public final SegmentNode root;

		public SegmentTreeResult(Map<String, SegmentNode> nodes, SegmentNode root) {
			this.nodes = nodes;
			this.root = root;
		}

		/**
		 * Ignores a uuid that is already in the map, and throws IllegalArgumentException when the
		 * parent uuid is unknown. The new node gets the parent plus the parent's ancestors, so its
		 * chain is complete without rerunning setAncestors.
		 */
		public synchronized void addLeaf(String parentUUID, String uuid) {

			SegmentNode node = nodes.get(uuid);
			if (node != null) {
				// already there processed
				return;
			}

			SegmentNode parentNode = nodes.get(parentUUID);
			if (parentNode == null) {
				throw new IllegalArgumentException("Failed to add new leaf, " + uuid
						+ ", because parentNode with parentUUID=" + parentUUID
						+ " cannot be found");
			}

			node = new SegmentNode(uuid);
			node.addAncestor(parentNode);
			// also copies all ancestors
			for (SegmentNode ancestorNode : parentNode.getAncestors()) {
				node.addAncestor(ancestorNode);
			}

			// we will have to replace the children to prevent concurrent modification
			Map<String, SegmentNode> newChildren = new HashMap<String, SegmentNode>(parentNode.childrens);
			newChildren.put(node.uuid, node);
			// The copy is made and filled first, then published in one assignment through
			// replaceChildren.
			parentNode.replaceChildren(newChildren);
			nodes.put(node.uuid, node);
		}
	}

	/**
	 * Each entry is {uuid, parentUUID}. A parent that equals the uuid, is null or is empty marks
	 * the root, and a second such entry throws IllegalArgumentException. Entries may arrive in any
	 * order.
	 */
	public static SegmentTreeResult buildTree(Collection<String[]> uuidParentUUIDs) {

		Map<String, SegmentNode> nodes = new HashMap<String, SegmentNode>();
		Map<String, SegmentNode> neverProcessed = new HashMap<String, SegmentNode>();
		SegmentNode root = null;
		for (String[] entry : uuidParentUUIDs) {

			String uuid = entry[0];
			String parentUUID = entry[1];

			// A node found here was created earlier as a placeholder for a parent, so its own
			// entry now resolves it and it leaves neverProcessed.
			SegmentNode node = nodes.get(uuid);
			if (node == null) {
				node = new SegmentNode(uuid);
				nodes.put(node.uuid, node);
			} else {
				// processed
				neverProcessed.remove(uuid);
			}

			if (uuid.equals(parentUUID)
					|| parentUUID == null
					|| parentUUID.length() == 0) {
				// this node is root
				if (root == null) {
					root = node;
				} else {
					throw new IllegalArgumentException("UUID " + uuid + " has parentUUID="
							+ parentUUID + ", it's considered as root, but there has been another root=" + root);
				}
			} else {
				// this node has parent
				SegmentNode parentNode = nodes.get(parentUUID);
				if (parentNode == null) {
					// placeholder until the parent's own entry is seen
					parentNode = new SegmentNode(parentUUID);
					nodes.put(parentNode.uuid, parentNode);
					neverProcessed.put(parentNode.uuid, parentNode);
				}
				node.addAncestor(parentNode);
				parentNode.addChild(node);
			}
		}

		// Placeholders left here were named as parents but never had an entry of their own. In
		// main, "100" is the only one, and its single child "0" becomes the root.
		if (!neverProcessed.isEmpty()) {
			if (root == null && neverProcessed.size() == 1) {
				// a single unresolved parent with only one child: that child becomes the root
				SegmentNode node = neverProcessed.values().iterator().next();

				if (node.childrens.size() == 1) {
					// The placeholder itself stays in nodes and still lists the new root among its
					// children.
					root = node.childrens.values().iterator().next();
					root.ancestors.clear(); // ensure the node has no parent
					if (log.isDebugEnabled()) {
						log.debug("There is one node being referred as a parent but no actual node having that UUID, "
								+ "the node has only one child, and there is no root found yet; thus, "
								+ "consider that child node as the root: " + root + ", node=" + node);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("There are some nodes that are referred in parentUUID, " + "but never processed (no actual node having that UUID): " + neverProcessed);
					}
				}
			} else {
				// Unresolved placeholders stay in nodes as top nodes outside the root's tree.
				// setAncestors does not reach their children, which keep only their direct parent.
				if (log.isDebugEnabled()) {
					log.debug("There are some nodes that are referred in parentUUID, " + "but never processed (no actual node having that UUID): " + neverProcessed);
				}
			}
		}

		if (root == null) {
			throw new IllegalArgumentException("No root node found from the data");
		}

		setAncestors(root, null);
		return new SegmentTreeResult(nodes, root);
	}

	// recursively set the ancestors of a node
	private static void setAncestors(SegmentNode node, LinkedList<SegmentNode> ancestors) {

		if (ancestors == null) {
			ancestors = new LinkedList<SegmentNode>();
		}

		LinkedList<SegmentNode> newAncestors = new LinkedList<SegmentNode>();
		newAncestors.add(node);
		for (SegmentNode i : ancestors) {
			newAncestors.add(i);
		}

		// ancestors holds the chain above node, nearest first, and newAncestors puts node in front
		// for the next level. Each child already has node as its direct parent from buildTree, so
		// only the chain above node is appended. For example, child 21 of node 2 already has [2],
		// then gets 0, giving [2, 0].
		for (SegmentNode child : node.childrens.values()) {
			for (SegmentNode ancestor : ancestors) {
				child.addAncestor(ancestor);
			}
			setAncestors(child, newAncestors);
		}
	}

	/**
	 * Feeds out-of-order input: "11" names parent "1" before "1" is listed, and "0" names the
	 * never-listed "100". The single-placeholder rule therefore makes "0" the root.
	 */
	public static void main(String[] args) {

		List<String[]> list = new ArrayList<String[]>();
		list.add(new String[]{"11", "1"});

		list.add(new String[]{"1", "0"});
		list.add(new String[]{"2", "0"});
		list.add(new String[]{"3", "0"});
		list.add(new String[]{"4", "0"});
		list.add(new String[]{"12", "1"});
		list.add(new String[]{"21", "2"});
		list.add(new String[]{"22", "2"});
		list.add(new String[]{"211", "21"});
		list.add(new String[]{"41", "4"});
		list.add(new String[]{"42", "4"});
		list.add(new String[]{"212", "21"});
		list.add(new String[]{"221", "22"});

		list.add(new String[]{"0", "100"});

		SegmentNode root = buildTree(list).root;

		System.out.println(root.dump(0));
	}
}
