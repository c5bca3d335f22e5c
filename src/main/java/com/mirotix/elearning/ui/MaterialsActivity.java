/*
 * Shows the paged materials of one class and course, loading pages from the materials endpoint
 * into a MaterialAdapter and restarting from page 1 whenever the type chip changes or a teacher
 * posts a new material. The fields page, hasMore, loading and current tie the scroll listener,
 * reload and load together: only the latest request is tracked, and a next page is requested only
 * after the previous one has finished. Tapping a row opens the material according to its type.
 * Each row's popup offers open, save, share or delete, depending on flags carried by the Material
 * itself.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityListBinding;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.model.MaterialPage;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.ui.adapter.MaterialAdapter;
import com.mirotix.elearning.util.FileActions;
import com.mirotix.elearning.util.Lang;
import com.mirotix.elearning.util.LinkOpener;
import com.mirotix.elearning.util.RichTextCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * مواد مقرّر لصفّ معيّن مع تصفية حسب النوع — المعلم يمكنه إضافة مواد جديدة.
 * من القائمة تُفتح المواد وتُحفظ وتُشارَك وتُحذف بحسب صلاحيات كل مادة.
 */
public class MaterialsActivity extends BaseActivity {

    public static final String EXTRA_CLASS_ID = "class_id";
    public static final String EXTRA_COURSE_ID = "course_id";
    public static final String EXTRA_COURSE_EN = "course_en";
    public static final String EXTRA_COURSE_AR = "course_ar";
    public static final String EXTRA_CLASS_NAME = "class_name";
    /**
     * Read only as the material id attached to the notification_opened event; opening a material
     * directly uses EXTRA_OPEN_MATERIAL_ID instead.
     */
    public static final String EXTRA_MATERIAL_ID = "material_id";
    /** فتح الشاشة من إشعار: يُسجَّل حدث فتح الإشعار. */
    public static final String EXTRA_NOTIFICATION_LOG_ID = "notification_log_id";
    /** فتح مادة مباشرة عند بدء الشاشة. */
    public static final String EXTRA_OPEN_MATERIAL_ID = "open_material_id";

    /**
     * Item ids for the popup built in showMenu; its click listener switches on them, so they must
     * stay distinct.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SHARE = 3;
    private static final int MENU_DELETE = 4;

    private int classId;
    private int courseId;
    private String courseName;
    private String className;
    /**
     * Read once in onCreate from the session; it decides the add button, the empty-state text and
     * the first adapter argument.
     */
    private boolean teacher;

    private ActivityListBinding binding;
    private ListScreen screen;
    private MaterialAdapter adapter;
    /**
     * The latest list request, kept so reload can cancel it; every load call overwrites it,
     * including the automatic follow-up loads for the link filter.
     */
    private Call current;
    /**
     * Null means no filter; "link_all" is a client-side value that is never sent to the server,
     * and any other value is sent as the type query parameter.
     */
    private String typeFilter = null;
    /**
     * Last page that loaded successfully; it changes only in onSuccess, so after a failed page the
     * next scroll asks for the same page number again.
     */
    private int page = 1;
    /**
     * hasMore gates further paging, and loading stops overlapping requests from the scroll
     * listener.
     */
    private boolean hasMore, loading;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; RESULT_OK from the add screen shows a confirmation and reloads from page 1
     * so the new material appears.
     */
    private final ActivityResultLauncher<Intent> addLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Snackbar.make(binding.getRoot(), R.string.material_posted, Snackbar.LENGTH_LONG).show();
                    reload();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any field or view is set up when ensureLoggedIn reports false.
        if (!ensureLoggedIn()) return;

        Intent intent = getIntent();
        // Missing ids default to 0 and are still sent to the server as class_id=0 and course_id=0
        // in load.
        classId = intent.getIntExtra(EXTRA_CLASS_ID, 0);
        courseId = intent.getIntExtra(EXTRA_COURSE_ID, 0);
        courseName = Lang.pick(intent.getStringExtra(EXTRA_COURSE_EN), intent.getStringExtra(EXTRA_COURSE_AR));
        className = intent.getStringExtra(EXTRA_CLASS_NAME);
        teacher = Session.get(this).isTeacher();

        binding = ActivityListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, courseName, className, true);

        // فتح من إشعار: سجّل الحدث مع المادة المرتبطة به.
        long notifId = intent.getLongExtra(EXTRA_NOTIFICATION_LOG_ID, 0);
        // Logged only on first creation, so recreating the activity after a configuration change
        // does not log the same opening twice; an id of 0 or less means the screen was not opened
        // from a notification.
        if (savedInstanceState == null && notifId > 0) {
            Map<String, Object> ev = new HashMap<>();
            ev.put("notification_log_id", notifId);
            ev.put("material_id", intent.getIntExtra(EXTRA_MATERIAL_ID, 0));
            com.mirotix.elearning.log.EventLogger.get(this).log("notification_opened", ev);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // إن كانت هذه أول شاشة في المهمة فارجع للرئيسية بدل الخروج من التطبيق.
                if (isTaskRoot()) {
                    startActivity(Router.home(MaterialsActivity.this));
                }
                // finish runs in both branches, so back always closes this screen, with home
                // started first only when nothing sits beneath it.
                finish();
            }
        });

        // Row taps go to openMaterial and the overflow anchor goes to showMenu; the first argument
        // is true for any user who is not a teacher.
        adapter = new MaterialAdapter(!teacher, new MaterialAdapter.Listener() {
            @Override public void onOpen(Material material) { openMaterial(material); }
            @Override public void onMore(Material material, View anchor) { showMenu(material, anchor); }
        });

        LinearLayoutManager lm = new LinearLayoutManager(this);
        binding.list.setLayoutManager(lm);
        binding.list.setAdapter(adapter);
        binding.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Prefetch trigger: while scrolling down, once the last visible row is within five
                // of the end, the next page is requested, e.g. row 15 of 20 items (15 >= 20 - 5);
                // the loading and hasMore checks stop repeated scroll events from sending
                // duplicate requests.
                if (dy > 0 && hasMore && !loading && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
                    load(page + 1);
                }
            }
        });

        binding.filterScroll.setVisibility(View.VISIBLE);
        binding.filterGroup.setOnCheckedStateChangeListener((group, ids) -> {
            // An empty selection counts as the All chip, and only the first checked id is used;
            // every change, including going back to All, reloads from page 1.
            int id = ids.isEmpty() ? R.id.chip_all : ids.get(0);
            if (id == R.id.chip_file) typeFilter = Material.FILE;
            else if (id == R.id.chip_video) typeFilter = Material.VIDEO;
            else if (id == R.id.chip_link) typeFilter = "link_all"; // link + youtube
            else if (id == R.id.chip_text) typeFilter = Material.TEXT;
            else if (id == R.id.chip_voice) typeFilter = Material.VOICE;
            else typeFilter = null;
            reload();
        });

        // Only teachers get the add button; the course and class names become the add screen's
        // title and subtitle.
        if (teacher) {
            binding.fab.setVisibility(View.VISIBLE);
            binding.fab.setOnClickListener(v -> addLauncher.launch(new Intent(this, AddMaterialActivity.class)
                    .putExtra(AddMaterialActivity.EXTRA_CLASS_ID, classId)
                    .putExtra(AddMaterialActivity.EXTRA_COURSE_ID, courseId)
                    .putExtra(AddMaterialActivity.EXTRA_TITLE, courseName)
                    .putExtra(AddMaterialActivity.EXTRA_SUBTITLE, className)));
        }

        // ListScreen gets reload as its retry action, and it must exist before the first reload
        // because load calls into it.
        screen = new ListScreen(binding, this::reload);
        reload();

        // فتح مادة محدّدة: جلبها بهويتها ثم فتحها.
        int openId = intent.getIntExtra(EXTRA_OPEN_MATERIAL_ID, 0);
        // Same first-creation guard as the notification log, so a recreated activity does not open
        // the material again.
        if (savedInstanceState == null && openId > 0) {
            openById(openId);
        }
    }

    /** جلب مادة بهويتها ثم فتحها. */
    private void openById(int materialId) {
        LoadingDialog dlg = LoadingDialog.show(this, R.string.opening);
        // This fetch is separate from the list request, so reload does not cancel it; a null body
        // dismisses the dialog without opening anything.
        ApiClient.get(this).get("materials/" + materialId, Material.class, new ApiClient.Callback<Material>() {
            @Override public void onSuccess(Material material) {
                dlg.dismiss();
                if (material != null) openMaterial(material);
            }
            @Override public void onError(ApiError error) {
                dlg.dismiss();
                Snackbar.make(binding.getRoot(), com.mirotix.elearning.util.ErrorText.of(MaterialsActivity.this, error), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void reload() {
        // Cancels the request still running for the old filter, so its late result cannot be
        // merged into the new list. Paging waits for the new first page, so a failed one cannot
        // leave the old filter's page count behind.
        if (current != null) current.cancel();
        hasMore = false;
        load(1);
    }

    private void load(int pageNumber) {
        loading = true;
        // Only the first page drives the full-screen loading state; later pages load under the
        // rows already shown.
        if (pageNumber == 1) screen.loading(adapter.isEmpty());
        // فلتر الروابط (link + youtube) يُطبَّق محليّاً فلا يُرسَل له نوع إلى الخادم.
        String path = "materials?class_id=" + classId + "&course_id=" + courseId + "&page=" + pageNumber;
        // Example: class 3, course 7, page 2 with the video chip gives
        // materials?class_id=3&course_id=7&page=2&type= followed by Material.VIDEO.
        if (typeFilter != null && !"link_all".equals(typeFilter)) {
            path = path + "&type=" + typeFilter;
        }
        current = ApiClient.get(this).get(path, MaterialPage.class, new ApiClient.Callback<MaterialPage>() {
            @Override
            public void onSuccess(MaterialPage data) {
                loading = false;
                // page and hasMore are committed only on success; a null response ends paging and
                // is handled as an empty page.
                page = pageNumber;
                hasMore = data != null && data.hasMore;
                List<Material> items = data != null ? data.items : null;
                // فلتر الروابط: أبقِ مواد link و youtube فقط.
                if (items != null && "link_all".equals(typeFilter)) {
                    List<Material> f = new java.util.ArrayList<>();
                    for (Material m : items) {
                        if (Material.LINK.equals(m.type) || Material.YOUTUBE.equals(m.type)) f.add(m);
                    }
                    items = f;
                }
                // Page 1 replaces the rows, which is what drops the old filter's items after a
                // reload; later pages append.
                if (pageNumber == 1) adapter.setItems(items);
                else adapter.addItems(items);
                screen.done(adapter.isEmpty(), R.drawable.ic_book,
                        teacher ? R.string.empty_materials_teacher : R.string.empty_materials);
                // فلتر الروابط محليّ فقد تخرج صفحة قليلة العناصر مع بقاء صفحات:
                // اجلب التي تليها تلقائياً حتى تمتلئ القائمة.
                if (hasMore && "link_all".equals(typeFilter) && adapter.getItemCount() < 10) {
                    load(pageNumber + 1);
                }
            }

            @Override
            public void onError(ApiError error) {
                // Failure leaves page and hasMore unchanged, so existing rows stay and scrolling
                // can retry; the error fills the screen only when nothing is shown yet.
                loading = false;
                screen.error(com.mirotix.elearning.util.ErrorText.of(MaterialsActivity.this, error), adapter.isEmpty());
            }
        });
    }

    private void openMaterial(Material material) {
        // The view event is logged for every open, before the type dispatch; link and YouTube
        // opens add a second event only when LinkOpener reports that it opened the URL.
        com.mirotix.elearning.log.EventLogger.get(this).log("material_view", material);
        switch (material.type) {
            case Material.TEXT:
                startActivity(new Intent(this, TextViewerActivity.class).putExtra(TextViewerActivity.EXTRA_MATERIAL, material));
                break;
            case Material.LINK:
                if (LinkOpener.open(this, material.url)) {
                    com.mirotix.elearning.log.EventLogger.get(this).log("link_open", material);
                }
                break;
            case Material.YOUTUBE:
                if (LinkOpener.open(this, material.url)) {
                    com.mirotix.elearning.log.EventLogger.get(this).log("youtube_open", material);
                }
                break;
            case Material.VOICE:
            case Material.VIDEO:
                startActivity(new Intent(this, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_MATERIAL, material));
                break;
            // Types not listed above go to the player if the material reports itself playable;
            // otherwise the file is downloaded and opened in the download callback.
            default:
                if (material.isPlayableMedia()) {
                    startActivity(new Intent(this, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_MATERIAL, material));
                } else {
                    FileActions.download(this, material, file -> FileActions.open(this, material, file));
                }
                break;
        }
    }

    private void showMenu(Material material, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        // Open is always present; its label switches to listen for voice materials.
        menu.add(Menu.NONE, MENU_OPEN, 0, material.isVoice() ? R.string.action_listen : R.string.action_open);
        // Save, Share and Delete are added only when this material allows them; voice is never
        // shared.
        if (FileActions.allowed(this, material)) {
            // The third argument of add fixes the display order 0 to 3, whichever optional items
            // are present.
            menu.add(Menu.NONE, MENU_SAVE, 1, R.string.action_save_device);
        }
        if (material.isShareable()) {
            menu.add(Menu.NONE, MENU_SHARE, 2, R.string.action_share);
        }
        if (material.canDelete) {
            menu.add(Menu.NONE, MENU_DELETE, 3, R.string.action_delete);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_OPEN: openMaterial(material); return true;
                // Save reuses the download step and hands the file to saveToDevice only in its
                // callback.
                case MENU_SAVE: FileActions.download(this, material, file -> FileActions.saveToDevice(this, material, file)); return true;
                case MENU_SHARE: share(material); return true;
                case MENU_DELETE: confirmDelete(material); return true;
                default: return false;
            }
        });
        popup.show();
    }

    private void share(Material material) {
        // Guards again so share never proceeds for a material that is not shareable, whoever calls
        // it.
        if (!material.isShareable()) return;
        // Materials with a file are shared as the downloaded file; all others are shared as plain
        // text through a chooser.
        if (material.hasFile()) {
            FileActions.download(this, material, file -> FileActions.share(this, material, file));
        } else {
            String text = material.title;
            // The text is the title, then either a newline and the URL, or a blank line and the
            // body converted from HTML and trimmed; the URL wins when both exist, and with neither
            // only the title is sent.
            if (material.url != null) {
                text = text + "\n" + material.url;
            } else if (material.bodyHtml != null) {
                text = text + "\n\n" + RichTextCodec.fromHtml(material.bodyHtml).toString().trim();
            }
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, material.title)
                    .putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(send, getString(R.string.share_via)));
            // Logged after the chooser starts, on the text path only; no event is logged here for
            // the file path.
            com.mirotix.elearning.log.EventLogger.get(this).log(Material.TEXT.equals(material.type) ? "text_share" : "file_share", material);
        }
    }

    private void confirmDelete(Material material) {
        // Deletion runs only from the positive button; cancel has no listener and just closes the
        // dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.action_delete)
                .setMessage(getString(R.string.delete_material_confirm, material.title))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.action_delete, (d, w) -> delete(material))
                .show();
    }

    private void delete(Material material) {
        LoadingDialog dlg = LoadingDialog.show(this, R.string.deleting);
        // On success the row is removed from the adapter rather than reloading the list, so page
        // and hasMore stay as they were.
        ApiClient.get(this).postJson("materials/" + material.id + "/delete", null, null,
                new ApiClient.Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        dlg.dismiss();
                        adapter.remove(material);
                        Snackbar.make(binding.getRoot(), R.string.material_deleted, Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(ApiError error) {
                        dlg.dismiss();
                        Snackbar.make(binding.getRoot(), com.mirotix.elearning.util.ErrorText.of(MaterialsActivity.this, error), Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
