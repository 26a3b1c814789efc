package ro.ixravo.signer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implemented by classes that process a Swing tree from the given root node.
 */
public interface TreeParser {
	/**
	 * @param rootNode the node to be parsed
	 */
	public void parse(DefaultMutableTreeNode rootNode);
}
