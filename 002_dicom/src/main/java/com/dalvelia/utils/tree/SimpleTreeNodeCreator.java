package com.dalvelia.utils.tree;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds Tag-Path trees: a root (key -1) whose children are the first Tags of the paths, with a
 * leaf at the last Tag of each path. Key and value of a node are its Tag.
 */
public class SimpleTreeNodeCreator {

	public static SimpleTreeNode<Integer, Integer> createFromPath(int[] path) {
		return createFromPath(new int[][] { path });
	}

	/**
	 * A path ending where another path goes on makes that node a leaf: the shorter path wins.
	 */
	public static SimpleTreeNode<Integer, Integer> createFromPath(int[][] paths) {
		SimpleTreeNode<Integer, Integer> root = new SimpleTreeNode<Integer, Integer>(-1, -1);
		int[][] sorted = paths.clone();
		// shorter paths first, so a node that already is a leaf is the end of a shorter path
		Arrays.sort(sorted, Comparator.comparingInt(p -> p.length));
		for (int[] path : sorted) {
			SimpleTreeNode<Integer, Integer> node = root;
			for (int i = 0; i < path.length; i++) {
				SimpleTreeNode<Integer, Integer> child = node.getChild(path[i]);
				if (child == null)
					node.getChildren().put(path[i], child = new SimpleTreeNode<Integer, Integer>(path[i], path[i]));
				else if (child.isLeaf())
					break;
				node = child;
			}
		}
		return root;
	}
}
