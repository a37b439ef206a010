/*
 * Builds a forest from a flat list of menu maps. Roots are entries whose "parent" is missing or
 * empty. Each root then recursively gains a "children" list of the entries whose "parent" equals
 * its "_id". The input maps are changed in place, and entries whose parent chain never reaches a
 * root are left out.
 */
package pridalia.service.ubsi.admin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuTreeUtil {

	/**
	 * 需要转换成树形结构的菜单列表数据:"_id","parent"
	 */
	private List<Map> menuList = new ArrayList<Map>();

	public MenuTreeUtil(List<Map> menuList) {
		this.menuList = menuList;
	}

	/**
	 * 建立菜单的树形结构并返回
	 * 
	 * @return
	 */

	public List<Map> builTree() {
		List<Map> treeMenus = new ArrayList<Map>();
		for (Map menuNode : getRootNode()) {
			menuNode = buildChilTree(menuNode);
			treeMenus.add(menuNode);
		}
		return treeMenus;
	}

	/**
	 * 递归，建立第一个子树开始的树形结构
	 * 
	 * @param pNode
	 * @return
	 */
	private Map buildChilTree(Map pNode) {
		List<Map> chilMenus = new ArrayList<Map>();
		for (Map menuNode : menuList) {
			// Scans the whole list for every node, so the work grows with the square of the list
			// size. "parent" must be a String or the cast throws.
			String parentId = menuNode.get("parent") == null ? "" : (String) menuNode.get("parent");
			if (parentId.equals(pNode.get("_id"))) {
				chilMenus.add(buildChilTree(menuNode));
			}
		}
		pNode.put("children", chilMenus);
		return pNode;

	}

	/**
	 * 获取父节点的集合
	 * 
	 * @return
	 */
	private List<Map> getRootNode() {
		List<Map> rootMenuLists = new ArrayList<Map>();
		for (Map menuNode : menuList) {
			String parentId = menuNode.get("parent") == null ? "" : (String) menuNode.get("parent");
			if ("".equals(parentId)) {
				rootMenuLists.add(menuNode);
			}
		}
		return rootMenuLists;
	}
}
