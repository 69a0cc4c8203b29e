/*
 * Shows the resource items of one downloaded chapter in a list and opens the chosen item through
 * ModuleEntryHandler. loadData reads the chapter's main JSON, takes its catalogue file name and
 * hands it to loadModules. loadModules reads the module list from that file, keeps the non-deleted
 * resources in contentList, and records in moduleByPosition which module each list index belongs
 * to. The item click listener depends on both structures to find the clicked content, its module
 * and its index inside that module. If the entry check reports an invalid service, it routes the
 * user to buying a service.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.ContentAdapter;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.MultipleServicesDialog;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ClickGuard;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ModuleEntryHandler;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.EmptyFooterView;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.TitleBar;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewContentActivity extends BaseActivity {

    private DownLoadInfo downloadInfo;
    private com.caldario.epaper.modules.epaper.bean.Module module;
    private EpaperInfo epaperInfo;
    private TitleBar titleBar;
    private ListView listView;
    private ContentAdapter adapter;
    /**
     * Flat list of the resources shown in the list view, in module order; list positions index
     * straight into it.
     */
    private List<ModuleContent> contentList = new ArrayList<>();
    /**
     * Maps a list index to the module that owns the resource at that index; it is filled in
     * loadModules and read on click.
     */
    private Map<Integer, com.caldario.epaper.modules.epaper.bean.Module> moduleByPosition = new HashMap<>();
    /**
     * -1 when the intent carries no service id; the click callback offers a service purchase only
     * in that case.
     */
    private int serviceId;
    private ServiceDetail serviceDetail;
    private EApplication app;
    private String jsonVersion;
    private List<Module> moduleList = new ArrayList<>();
    private List<EpaperInfo.Server> serverList;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_new_content;
    }

    @Override
    protected void findViews() {
        titleBar = (TitleBar) findViewById(AppResources.IdRes.activity_base_titlebar);
        listView = (ListView) findViewById(AppResources.IdRes.list_view);
    }

    @Override
    protected void initEvent() {
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void init() {
        // All extras come from the launching intent; downloadInfo is dereferenced right away and
        // in loadData, so the intent must supply it. titleBar must already be set by findViews.
        downloadInfo = (DownLoadInfo) this.getIntent().getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        epaperInfo = (EpaperInfo) this.getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
        serviceId = this.getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
        serverList = (List<EpaperInfo.Server>) this.getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
        titleBar.setTitle(downloadInfo.getChapterName());
        app = EApplication.getInstance();
    }


    @Override
    protected void loadData() {
        // The main JSON location is derived from the book and chapter ids of the download.
        String mainJsonPath = EpaperPathUtils.getMainJsonPath(downloadInfo.getBookId(), downloadInfo.getChapterId());
        // The handler is built with the current user's id as a string, so getUserInfo must be
        // non-null when data loads.
        AnswerManager.getInstance().readFileAsJson(mainJsonPath, Main.class, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
            @Override
            public void failed(Object result) {
                // The failure result is cast to int and passed to the toast as its message.
                CWToast.makeText(NewContentActivity.this, (int) result, 1, true).setToastType(0).show();
            }

            @Override
            public void failed(int errorCode, Object result) {
                super.failed(errorCode, result);
            }


            @Override
            public void success(Object result) {
                Main main = (Main) result;
                // The catalogue file name is relative; loadModules resolves it against the base
                // directory.
                String catalogFile = main.getCatalogueFile();
                loadModules(catalogFile, main.getJsonVersion());
                jsonVersion = main.getJsonVersion();
            }
        });
        // This check runs right after the read is started and does not depend on its outcome, so
        // an offline user still sees any locally stored content.
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        }

    }


    private void loadModules(String moduleUrl, String jsonVersion) {
        // For example, a catalogue name "x/modules.json" becomes baseDir + "/x/modules.json".
        String moduleJsonPath = EpaperPathUtils.getBaseDir() + File.separator + moduleUrl;

        // A TypeToken is needed because a Class object cannot express the generic List<Module> for
        // the JSON parser.
        Type modules = new TypeToken<List<Module>>() {
        }.getType();
        AnswerManager.getInstance().readFileAsJson(moduleJsonPath, modules, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {
            @Override
            public void failed(Object result) {
                // On a read failure an empty adapter and a footer are still installed, so the list
                // shows its empty state, not nothing.
                listView.addFooterView(new EmptyFooterView(NewContentActivity.this));
                adapter = new ContentAdapter(NewContentActivity.this, contentList, moduleByPosition);
                listView.setAdapter(adapter);
                CWToast.makeText(NewContentActivity.this, (int) result, 1, true).setToastType(0).show();
            }

            @Override
            public void failed(int errorCode, Object result) {
                super.failed(errorCode, result);
            }

            @Override
            public void success(Object result) {
                moduleList = (List<Module>) result;
                // A null parse result leaves the adapter unset and the list blank.
                if (moduleList != null) {
                    for (Module module : moduleList) {
                        List<ModuleContent> mc = module.getResourceList();
                        if (mc != null && mc.size() > 0) {
                            for (int i = 0; i < mc.size(); i++) {
                                // The key is the index the resource will take if it is added; a
                                // skipped deleted resource leaves its key to be overwritten by the
                                // next one. With module A holding two resources and B one, keys 0
                                // and 1 map to A and 2 to B.
                                moduleByPosition.put(contentList.size(), module);
                                ModuleContent moduleContent = mc.get(i);
                                // A null or empty isDeleted keeps the item; only the exact value
                                // "1" hides it.
                                if (!TextUtils.isEmpty(moduleContent.isDeleted)) {
                                    if (!moduleContent.isDeleted.equals("1")) {
                                        contentList.add(mc.get(i));
                                    }
                                } else {
                                    contentList.add(mc.get(i));
                                }
                            }
                        }
                    }
                    // The adapter gets both the flat list and the position map so each row can be
                    // matched to its module.
                    adapter = new ContentAdapter(NewContentActivity.this, contentList, moduleByPosition);
                    listView.setAdapter(adapter);
                    // The footer is added only when every resource was missing or deleted.
                    if (contentList == null || contentList.size() == 0) {
                        EmptyFooterView emptyFooterView = new EmptyFooterView(NewContentActivity.this);
                        listView.addFooterView(emptyFooterView);
                    }

                }
            }
        });

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The click is handled only when ClickGuard.isAllowed returns true.
            if (ClickGuard.isAllowed()) {
                // Footer rows have positions at or past the end of contentList, so this test keeps
                // clicks on the empty footer from indexing the list.
                if (position < contentList.size()) {
                    ModuleContent moduleContent = (ModuleContent) contentList
                            .get(position);
                    // The module is looked up by the same position; it is stored in the field for
                    // later use.
                    module = moduleByPosition.get(position);
                    serviceDetail = null;
                    // Index of the clicked content within its module's resource list
                    List<ModuleContent> moduleList = module.getResourceList();
                    // Starts at 0 and keeps that value if no resource in the module matches both
                    // versionId and parentVersionId of the clicked one. For example, a match at
                    // the third entry gives pos 2.
                    int pos = 0;
                    for (int i = 0; i < moduleList.size(); i++) {
                        if (moduleContent.getVersionId().equals(moduleList.get(i).getVersionId())
                                && moduleContent.getParentVersionId().equals(moduleList.get(i).getParentVersionId())) {
                            pos = i;
                            break;
                        }
                    }
                    if (downloadInfo != null && downloadInfo.getType() == 1) {
                        Integer.parseInt(downloadInfo.getModuleId());
                    } else {
                        module.getModuleInfo().getModuleId();
                    }
                    // The progress display starts before the module entry call, which receives the
                    // content, its module, the service data and pos.
                    showDownloadProgress();
                    ModuleEntryHandler.openModuleDownload(NewContentActivity.this, downloadInfo, module,
                            epaperInfo, moduleContent, serviceId, serverList, pos, false, new RequestCallback() {
                                @Override
                                public void success(Object result) {
                                    final CheckValidBean checkValidBean = (CheckValidBean) result;
                                    // A purchase is offered only when no service id was passed in
                                    // and the returned check says isValid is 0.
                                    if (serviceId == -1 && checkValidBean != null && checkValidBean.isValid == 0) {
                                        MultipleServicesDialog.ServicesItemListener serviceListener = new MultipleServicesDialog.ServicesItemListener() {
                                            @Override
                                            public void onServicesItemClick(int position) {
                                                // In the dialog, the tapped row's index picks the
                                                // service whose id is passed to the purchase screen.
                                                ActivityLauncher.startBuyService(NewContentActivity.this,
                                                        AppResources.StringRes.go_back, checkValidBean.services.get(position).id, -1, 22,
                                                        checkValidBean.msg);
                                            }
                                        };
                                        MultipleServicesDialog dilog = new MultipleServicesDialog(NewContentActivity.this, checkValidBean.services, serviceListener);
                                        try {
                                            // With one service the purchase screen opens directly.
                                            // With several, the dialog lists them, and its title
                                            // is set from the server message after it is shown.
                                            if (checkValidBean.services.size() == 1) {
                                                ActivityLauncher.startBuyService(NewContentActivity.this,
                                                        AppResources.StringRes.go_back, checkValidBean.services.get(0).id, -1, 22,
                                                        checkValidBean.msg);
                                            } else {
                                                dilog.show();
                                                dilog.setTitleText(checkValidBean.msg);
                                            }
                                        } catch (Exception e) {

                                        }

                                    }
                                }

                                @Override
                                public void failed(Object result) {

                                }

                                @Override
                                public void failed(int errorCode, Object result) {

                                }
                            });
                }

            }
        }
    };

}
