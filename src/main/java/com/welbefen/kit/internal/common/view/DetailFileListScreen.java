/*
 * Shows a paged, pull-to-refresh list of files fetched through FileApi, with a loading spinner and
 * an empty-state view passed in by the caller. setQuery or init sets what to fetch and starts the
 * first load through onRefresh, which requests page 1 and replaces fileList; onLoadMore requests
 * the next page and appends it. Each fetched file gets its status from FileDownloadManager2 before
 * display. onLoad then closes the spinner and refresh states and, while the screen is visible,
 * switches between the list and the empty view. The MessageActionListener callbacks other than
 * messageDataChange do nothing.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.FileApi;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.NetFileComplexAdapter;
import com.welbefen.kit.OnFileClickListener;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.util.FileQueryType;

import java.util.ArrayList;

public class DetailFileListScreen extends RelativeLayout implements
		MessageActionListener, XListView.XListViewListener {

	private XListView listView;

	NetFileComplexAdapter adapter;

	Context context;

	FileApi fileApi;

	/**
	 * Passed to the adapter at construction; the callbacks change this same list in place and then
	 * call notifyDataSetChanged.
	 */
	ArrayList<FilePO> fileList = new ArrayList<FilePO>();

	int sourceId;
	FileQueryType queryType;

	/**
	 * onRefresh resets it to 1 and onLoadMore adds 1 per request.
	 */
	int currentPage = 0;

	int older_than = -1;

	ProgressBar firstloading;
	
	LinearLayout nodata;

	int groupId = -1;

    private int scopeId;

	/**
	 * firstloading and nodata must be non-null, because setQuery, init and onLoad call
	 * setVisibility on them.
	 */
	public DetailFileListScreen(Context context, ProgressBar firstloading,
			LinearLayout nodata) {

		super(context);

		this.context = context;

		fileApi = new FileApi();

		adapter = new NetFileComplexAdapter(context, fileList);

		View view = LayoutInflater.from(this.context).inflate(
				R.layout.mx_contact_filelist_screen, null);

		this.listView = (XListView) view.findViewById(R.id.xlist);
		// Loading more stays off until onLoad shows a non-empty result.
		this.listView.setPullLoadEnable(false);
		this.listView.setAdapter(adapter);
		this.listView.setXListViewListener(this);
		this.firstloading = firstloading;
		this.nodata = nodata;
		
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
		UiHelper.setWatermarkBackground(listView, dm.density);

		addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setQuery(int sourceId, FileQueryType queryType) {

		this.sourceId = sourceId;
		this.queryType = queryType;
		this.firstloading.setVisibility(View.VISIBLE);
		onRefresh();

	}
	
	/**
	 * Sets scopeId and the topic query type and leaves sourceId as it was, which is 0 if setQuery
	 * never ran.
	 */
	public void init(int scopeId) {
		this.scopeId = scopeId;
		this.queryType = FileQueryType.FILE_ABOUT_TOPIC;
		this.firstloading.setVisibility(View.VISIBLE);
		onRefresh();
	}

	public NetFileComplexAdapter getAdapter() {
		return adapter;
	}

	public ArrayList<FilePO> getFileList() {
		return fileList;
	}

	@Override
	public void messageDataChange(Object obj) {
		adapter.notifyDataSetChanged();

	}

	private void onLoad() {
		firstloading.setVisibility(View.GONE);
		listView.stopRefresh();
		listView.stopLoadMore();
		String refreshTime = UiHelper.formatCurrentDate(context
				.getString(R.string.mx_refresh_format_m_d));
		listView.setRefreshTime(refreshTime);

		// When the screen is not shown, the spinner and refresh states are still closed, but the
		// load-more and empty-view toggles are skipped.
		if (!isShown())
			return;

		if (fileList.size() > 0) {
			listView.setPullLoadEnable(true);
			nodata.setVisibility(GONE);
		} else {
			listView.setPullLoadEnable(false);
			nodata.setVisibility(VISIBLE);
		}
	}

	@Override
	public void messageRemoved(MessagePO message) {

	}

	@Override
	public void messageReplyRemoved(MessagePO parentMessage, MessagePO message) {

	}

	@Override
	public void messageShare(MessagePO message) {

	}

	@Override
	public void messageMoreOption(MessagePO messagePO) {

	}

	@Override
	public void onScrollTo(MessagePO mp) {

	}

	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO attachPO) {

	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		fileApi.getFileList(queryType, groupId, sourceId, scopeId, currentPage,
				new ToastCallBack(context) {

					public void success(Object obj) {
						super.success(obj);
						ArrayList<FilePO> files = ((ArrayList<FilePO>) obj);

						for (FilePO po : files) {

							po.setStatus(FileDownloadManager2.getInstance(
									context).getFileStatus(po));
						}

						// The list is cleared only after the request succeeds, so the old rows
						// stay on screen until the new page arrives, and a failure leaves them
						// untouched.
						fileList.clear();
						fileList.addAll(files);

						adapter.notifyDataSetChanged();

						onLoad();
					}

					public void failure(MXError error) {

						super.failure(error);
						onLoad();

					}

				});
	}

	@Override
	public void onLoadMore() {
		currentPage += 1;
		fileApi.getFileList(queryType, -1, sourceId, scopeId, currentPage,
				new ToastCallBack(context) {

					@Override
					public void success(Object obj) {

						ArrayList<FilePO> files = (ArrayList<FilePO>) obj;

						// An empty page ends paging: load-more is turned off and the method
						// returns without onLoad. The empty view is left unchanged, and
						// currentPage keeps its advanced value.
						if (files == null || files.isEmpty()) {
							firstloading.setVisibility(View.GONE);
							listView.stopRefresh();
							listView.stopLoadMore();
							listView.setPullLoadEnable(false);
							return;
						}

						for (FilePO po : files) {

							po.setStatus(FileDownloadManager2
									.getInstance(context)
									.getFileStatus(po));
						}
						// Appending at the current size adds the new files after the existing
						// rows, which keep their positions.
						int posistion = fileList.size();

						fileList.addAll(posistion, files);
						adapter.notifyDataSetChanged();

						onLoad();
					}

					public void failure(MXError error) {
						super.failure(error);
						// Stepping back makes the next load-more ask for the same page again. For
						// example, a failed request for page 3 returns currentPage to 2, so the
						// retry asks for 3.
						currentPage -= 1;
						listView.stopLoadMore();
					}

				});
	}

	public void setOnFileClickListener(OnFileClickListener listener) {
		adapter.setOnFileClickListener(listener);
	}

	public void showFileProgress(ProgressBar pb, FilePO file) {
		adapter.startDownload(pb, file);
	}

}
