/*
 * Renders a catalogue of up to three levels as nested, collapsible rows inside this vertical
 * LinearLayout and reports taps on leaf rows to a listener. setCatalogueInfos flattens the
 * catalogue into the nodes list in depth-first order and then rebuilds all rows. bindLinearLayout
 * relies on that order, because each child finds its parent's row container through findViewById
 * with the parent's id, which the container was given when the parent was bound. Chapter list,
 * form, exam type and download list are read only while rows are built, so they must be set before
 * setCatalogueInfos. reverseOrder flips the top-level rows in place without rebuilding them.
 */
package com.caldario.epaper.modules.epaper.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.Node;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.application.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayersView extends LinearLayout {

	public LayersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private List<CatalogueInfo> catalogueInfos;
	private boolean showEmptyFolders;
	/**
	 * Display mode read during binding: 2 enables the free badges on the first top-level branch
	 * and, like 7, hides leaf status icons.
	 */
	private int form;
	/**
	 * Exam type 1 locks leaves whose chapter id is not in chapters.
	 */
	private int examType;
	private List<DownLoadInfo> downLoadInfos;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Flattened depth-first: each top-level node is followed by its children, and each child by
	 * its own children.
	 */
	private List<Node> nodes = new ArrayList<Node>();
	private OnItemClickListener itemClickListener;
	private final String TAG = "LayersView";
	private List<String> chapters;
	/**
	 * Holds only the top-level rows, in display order; nested rows live inside them, so
	 * reverseOrder moves whole branches.
	 */
	private List<View> views = new ArrayList<View>();

	/**
	 * bindLinearLayout does not read this flag, so after a rebind the rows are in catalogue order
	 * whatever it says.
	 */
	private boolean sortAscending = true;

	public void setCatalogueInfos(List<CatalogueInfo> catalogueInfos) {
		this.catalogueInfos = catalogueInfos;
		// Nodes are rebuilt first because bindLinearLayout reads them.
		buildNodes(catalogueInfos);
		bindLinearLayout();
	}

	public void setBookchapters(List<String> chapters) {
		this.chapters = chapters;
	}

	public void setForm(int form) {
		this.form = form;
	}

	public void setKaoShi(int examType) {
		this.examType = examType;
	}

	/**
	 * 
	 * @param ascending
	 *            true 升序 false 降序
	 */
	public void setSortState(boolean ascending) {
		this.sortAscending = ascending;
	}

	/**
	 * 
	 * @param id
	 *            课本章节id
	 */
	private boolean isInChapters(String id) {
		// Linear search by string equality; a null chapter list counts as no match, so with exam
		// type 1 every leaf is then locked.
		boolean isHava = false;
		if (chapters != null) {
			for (int i = 0; i < chapters.size(); i++) {
				if (chapters.get(i).equals(id)) {
					isHava = true;
					return isHava;
				}
			}
		}
		return isHava;
	}

	/**
	 * 
	 * @return true:升序 false:降序
	 */
	public boolean reverseOrder() {
		// The nested child containers move with their rows. Example: rows A, B, C become C, B, A,
		// and a true flag becomes false, which is returned.
		Collections.reverse(views);
		removeAllViews();
		for (int i = 0; i < views.size(); i++) {
			this.addView(views.get(i));
		}
		if (sortAscending) {
			sortAscending = false;
		} else {
			sortAscending = true;
		}
		return sortAscending;
	}

	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void bindLinearLayout() {
		// Clears the old rows first so a rebind does not stack duplicates.
		views.clear();
		final int count = nodes.size();
		removeAllViews();
		Log.d(TAG, "#########bindLinearLayout count##########" + count);
		for (int i = 0; i < count; i++) {
			final Node node = nodes.get(i);
			// pId 0 marks a top-level node; the other branch needs its parent's container to exist
			// already, which the depth-first order of nodes provides.
			if (node.getpId() == 0) {
				View view = null;
				// A top-level node with children becomes a folder row that toggles on tap; one
				// without becomes a leaf row (with the check flag) that reports taps.
				if ((node.getChildren() != null && node.getChildren().size() > 0)
						|| showEmptyFolders) {
					view = createFirstItem(node);
					// The free badge goes only on the first entry of nodes, the first top-level
					// node, in form 2 when it is marked free.
					if (form == 2
							&& node.getIsFree() == 1
							&& node == nodes.get(0)) {
						view.findViewById(AppResources.IdRes.tv_free_first)
								.setVisibility(View.VISIBLE);
					}

					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							toggleChildren(node.getId(), v, node);
						}
					});
				} else {
					view = createLastItem(node, true);
					if (form == 2
							&& node.getIsFree() == 1
							&& node == nodes.get(0)) {
						View freeView = view
								.findViewById(AppResources.IdRes.tv_free_three);
						View itemIocnView = view
								.findViewById(AppResources.IdRes.item_iocn);
						itemIocnView.setVisibility(View.VISIBLE);
						freeView.setVisibility(View.VISIBLE);
					}
					// position is this node's index in the flattened nodes list, not its row index
					// on screen.
					final int position = i;
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (itemClickListener != null
									&& itemClickListener.shouldClick(position,
											node, nodes.get(0))) {
								itemClickListener.onItemClick(node, v);
							}
						}
					});
				}

				addView(view);
				// The container takes the node id as its view id so children can find it;
				// toggleChildren then switches it from GONE to VISIBLE, so branches start
				// expanded. firstLin is null when createFirstItem returned a package row, and then
				// no container is added.
				if (node.getChildren() != null && node.getChildren().size() > 0) {
					LinearLayout firstLin = (LinearLayout) view
							.findViewById(AppResources.IdRes.first_lin);
					if (firstLin != null) {
						LinearLayout linearlayout = createChildContainer(node
								.getId());
						firstLin.addView(linearlayout);
						toggleChildren(node.getId(), view, node);
					}
				}
				views.add(view);
			} else {
				// Finds the parent's container by the parent id; when there is none, for example
				// under a top-level package row, the node gets no row at all.
				LinearLayout linearLayout = (LinearLayout) findViewById(node
						.getpId());
				if (linearLayout != null) {
					if (node.getChildren() != null
							&& node.getChildren().size() > 0) {
						// A second-level node with children gets its own container, added right
						// after its row and opened at once.
						View secondItemView = createScoItem(node);
						if (form == 2
								&& node.getIsFree() == 1
								&& node.getParent() != null
								&& node.getParent() == nodes.get(0)) {
							secondItemView.findViewById(
									AppResources.IdRes.tv_free_two)
									.setVisibility(View.VISIBLE);
						}
						linearLayout.addView(secondItemView);
						secondItemView
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										toggleChildren(node.getId(), v, node);
									}
								});

						LinearLayout contentLin = createChildContainer(node
								.getId());
						linearLayout.addView(contentLin);
						toggleChildren(node.getId(), secondItemView, node);
					} else {
						final View lastItemView = createLastItem(node, false);
						linearLayout.addView(lastItemView);
						// In form 2 a free leaf gets the badge and icon when its parent or
						// grandparent is the first top-level node.
						if (form == 2
								&& node.getIsFree() == 1
								&& (node.getParent() != null
										&& node.getParent() == nodes.get(0) || (node
										.getParent().getParent() != null && node
										.getParent().getParent() == nodes
										.get(0)))) {
							View freeView = lastItemView
									.findViewById(AppResources.IdRes.tv_free_three);
							View itemIocn = lastItemView
									.findViewById(AppResources.IdRes.item_iocn);
							freeView.setVisibility(View.VISIBLE);
							itemIocn.setVisibility(View.VISIBLE);
						}
						final int position = i;
						lastItemView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (itemClickListener != null
										&& itemClickListener.shouldClick(position,
												node, nodes.get(0))) {
									itemClickListener.onItemClick(node, v);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * 显示、隐藏
	 */
	private void toggleChildren(int nodeId, View v, Node node) {
		// The container shares the node's id, so this finds the branch to show or hide. Opening
		// swaps the row's icons to unfold and down and hides but_lin; closing sets fold and up and
		// shows but_lin, for whichever of these views the row layout has.
		LinearLayout linearLayout = (LinearLayout) findViewById(nodeId);
		ImageView item_iocn = (ImageView) v
				.findViewById(AppResources.IdRes.item_iocn);
		ImageView sco_iocn = (ImageView) v
				.findViewById(AppResources.IdRes.sco_item_iocn);
		View but_lin = v.findViewById(AppResources.IdRes.but_lin);
		if (linearLayout != null) {
			if (linearLayout.getVisibility() == View.GONE) {
				if (item_iocn != null) {
					item_iocn.setImageResource(AppResources.DrawableRes.icon_unit_unfold);
				}
				if (sco_iocn != null) {
					sco_iocn.setImageResource(AppResources.DrawableRes.icon_arrow_down);
				}
				if (but_lin != null) {
					but_lin.setVisibility(View.GONE);
				}
				linearLayout.setVisibility(View.VISIBLE);
			} else {
				linearLayout.setVisibility(View.GONE);
				if (item_iocn != null) {
					item_iocn.setImageResource(AppResources.DrawableRes.icon_unit_fold);
				}
				if (sco_iocn != null) {
					sco_iocn.setImageResource(AppResources.DrawableRes.icon_arrow_up);
				}
				if (but_lin != null) {
					but_lin.setVisibility(View.VISIBLE);
				}
			}

		}

		// Apart from the toggle, a node flagged as last item opens the phone dialer with the
		// service number unless sRequestCode is 1002; since bindLinearLayout also calls this
		// method, the dialer can also open while rows are being bound.
		if (node.isLastItem() && BaseApplication.sRequestCode != 1002) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:"
					+ context.getString(AppResources.StringRes.service_phone));
			intent.setData(data);
			intent.putExtra("INTENT_FLAG_SOURCE", true);
			context.startActivity(intent);
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface OnItemClickListener {
		boolean shouldClick(int position, Node node, Node parentNode);
		void onItemClick(Node node,View view);
	}

	/**
	 * Starts GONE and the caller toggles it visible. Its id must be unique among views in this
	 * layout, or the findViewById lookups can hit the wrong view.
	 */
	private LinearLayout createChildContainer(int id) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(VERTICAL);
		linearLayout.setId(id);
		linearLayout.setVisibility(View.GONE);
		return linearLayout;
	}

	private View createFirstItem(Node node) {
		// A node with catalogue info gets a folder row; one with only package info gets the
		// package row instead, which has no first_lin, so no child container is attached to it.
		View view = inflater.inflate(AppResources.LayoutRes.tree_first_item, null);
		TextView tree_title = (TextView) view.findViewById(AppResources.IdRes.tree_title);
		if (node.getCatalogueInfo() != null) {
			tree_title.setText(node.getCatalogueInfo().getName());
		} else if (node.getPackageInfo() != null) {
			view = createPackageItem(node);
		}
		return view;
	}

	private View createPackageItem(Node node) {
		View view = inflater.inflate(AppResources.LayoutRes.dis_content, null);
		TextView tree_title = (TextView) view.findViewById(AppResources.IdRes.tree_title);
		TextView tree_des = (TextView) view.findViewById(AppResources.IdRes.tree_des);
		tree_title.setText(node.getPackageInfo().getTitle());
		tree_des.setText(node.getPackageInfo().getContent());
		// last_item_iocn is shown only for nodes flagged as last item.
		if (node.isLastItem()) {
			view.findViewById(AppResources.IdRes.last_item_iocn).setVisibility(View.VISIBLE);
		}
		return view;
	}

	private View createScoItem(Node node) {
		View view = inflater.inflate(AppResources.LayoutRes.tree_sco_item, null);
		TextView tree_title = (TextView) view.findViewById(AppResources.IdRes.tree_title);
		if (node.getCatalogueInfo() != null) {
			tree_title.setText(node.getCatalogueInfo().getName());
		}
		return view;
	}

	private View createLastItem(Node node, boolean check) {
		View view = inflater.inflate(AppResources.LayoutRes.tree_last_item, null);
		TextView tree_title = (TextView) view.findViewById(AppResources.IdRes.tree_title);
		TextView tv_free = (TextView) view.findViewById(AppResources.IdRes.tv_free_three);
		// check is true only for top-level leaves, which show temp_iocn; third-level leaves (whose
		// parent has a parent) get the title indented by linearn_margin instead.
		if (check) {
			view.findViewById(AppResources.IdRes.temp_iocn).setVisibility(View.VISIBLE);
		} else if (node.getParent() != null
				&& node.getParent().getParent() != null) {
			RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) tree_title.getLayoutParams();
			int linearn_margin = context.getResources().getDimensionPixelSize(
					AppResources.DimenIds.linearn_margin);
			lay.setMargins(linearn_margin, 0, 0, 0);
			tree_title.setLayoutParams(lay);
		}
		if (node.getCatalogueInfo() != null) {
			tree_title.setText(node.getCatalogueInfo().getName());
		}
		DownLoadInfo downInfo = findDownLoadInfo(node.getCatalogueInfo());
		ImageView iconView = (ImageView) view.findViewById(AppResources.IdRes.item_iocn);
		// With exam type 1, chapters not in the list are locked and marked with setSuo(true).
		// Forms 2 and 7 hide the icon with INVISIBLE, so its space is kept. A rebind with a new
		// chapter list unlocks the chapters now in it.
		node.setSuo(false);
		if (examType == 1
				&& !isInChapters(node.getCatalogueInfo().getId())) {
			iconView.setImageResource(AppResources.DrawableRes.icon_lock);
			node.setSuo(true);
			if (form == 2
					|| form == 7) {
				iconView.setVisibility(View.INVISIBLE);
			}
		} else if (form == 2
				|| form == 7) {
			iconView.setVisibility(View.INVISIBLE);
		} else {
			// Status icons are set only for catalogue types other than 1 that have a download
			// record; statuses 2 to 5 go to updateIcon, and any other status keeps the layout's
			// icon. Example: status 5 reaches updateIcon's default and shows the plain download
			// icon.
			if (node.getCatalogueInfo().getType() != 1 && downInfo != null) {
				switch (downInfo.getStatus()) {
				case 2:
				case 3:
				case 4:
				case 5:
					if (downInfo != null) {
						IconHolder iconHolder = new IconHolder();
						iconHolder.icon = iconView;
						updateIcon(downInfo, iconHolder);
					}
					break;
				}
			}
		}
		return view;
	}

	private void buildNodes(List<CatalogueInfo> cataloguesList) {
		// Only three levels are read and deeper children are ignored. Ids are parsed with
		// Integer.valueOf, so a non-numeric id throws NumberFormatException. The second
		// constructor argument is the parent id, for example A(10) > B(11) > C(12) gives nodes [10
		// with pId 0, 11 with pId 10, 12 with pId 11].
		nodes.clear();
		for (int i = 0; i < cataloguesList.size(); i++) {
			Node node = new Node(Integer.valueOf(cataloguesList.get(i).getId()), 0,
					cataloguesList.get(i), null);
			node.setIsFree(cataloguesList.get(i).getIsFree());
			nodes.add(node);
			List<Node> children = null;
			if (cataloguesList.get(i).getChildren() != null
					&& cataloguesList.get(i).getChildren().size() > 0) {
				children = new ArrayList<Node>();
				for (int j = 0; j < cataloguesList.get(i).getChildren().size(); j++) {
					Node booknode = new Node(Integer.valueOf(cataloguesList.get(i)
							.getChildren().get(j).getId()), node.getId(),
							cataloguesList.get(i).getChildren().get(j), null);
					booknode.setIsFree(cataloguesList.get(i).getChildren().get(j)
							.getIsFree());
					booknode.setParent(node);
					children.add(booknode);
					nodes.add(booknode);
					if (cataloguesList.get(i).getChildren().get(j).getChildren() != null
							&& cataloguesList.get(i).getChildren().get(j)
									.getChildren().size() > 0) {
						List<Node> secondChildren = new ArrayList<Node>();
						for (int k = 0; k < cataloguesList.get(i).getChildren()
								.get(j).getChildren().size(); k++) {
							Node secondBooknode = new Node(
									Integer.valueOf(cataloguesList.get(i)
											.getChildren().get(j).getChildren()
											.get(k).getId()), booknode.getId(),
									cataloguesList.get(i).getChildren().get(j)
											.getChildren().get(k), null);
							secondBooknode.setIsFree(cataloguesList.get(i)
									.getChildren().get(j).getChildren().get(k)
									.getIsFree());
							secondBooknode.setParent(booknode);
							secondChildren.add(secondBooknode);
							nodes.add(secondBooknode);
						}
						booknode.setChildren(secondChildren);
					}
				}
				node.setChildren(children);
			}
		}
	}

	/**
	 * The chapter package's state on its icon: loading, downloaded, paused, or (failed) to download
	 * again.
	 */
	private void updateIcon(DownLoadInfo info, IconHolder holder) {
		switch (info.getStatus()) {
		case 2:
			holder.icon.setImageResource(AppResources.DrawableRes.icon_downloading);
			break;
		case 3:
			holder.icon.setImageResource(AppResources.DrawableRes.icon_download_done);
			break;
		case 4:
			holder.icon.setImageResource(AppResources.DrawableRes.icon_download_pause);
			break;
		default:
			holder.icon.setImageResource(AppResources.DrawableRes.icon_download);
			break;
		}
	}

	private DownLoadInfo findDownLoadInfo(CatalogueInfo catalogueInfo) {
		// Returns the first record whose chapter id equals the catalogue id, or null when the list
		// is null, empty or has no match.
		DownLoadInfo info = null;
		if (null != downLoadInfos && downLoadInfos.size() > 0) {
			for (int i = 0; i < downLoadInfos.size(); i++) {
				Log.d("xixin",
						"--------getLastViewgetDownLoadInfo-----"
								+ downLoadInfos.get(i).getChapterId() + "-------"
								+ catalogueInfo.getId());
				if (downLoadInfos.get(i).getChapterId()
						.equals(catalogueInfo.getId())) {
					info = downLoadInfos.get(i);
					Log.d("xixin",
							"--------getLastViewgetDownLoadInfo-----"
									+ info.getStatus());
					return info;
				}
			}
		}
		return info;
	}

	/**
	 * Read only when leaf rows are built, so a new list shows after the next setCatalogueInfos or
	 * bindLinearLayout.
	 */
	public void setmDownLoadInfoList(List<DownLoadInfo> downLoadInfoList) {
		this.downLoadInfos = downLoadInfoList;
	}

	/**
	 * Wraps the status icon so updateIcon can set its image.
	 */
	private class IconHolder {
		public ImageView icon;
	}
}
