/*
 * Keeps a list of picked PDF files and shows it as a column of rows, each with a remove button,
 * followed by an attach button while there is room. The attach button opens the activity's picker,
 * whose result comes back to picked(). That method reads each file's display name and size, drops
 * files that are not PDFs or are too large, and repaints. Every change to files, whether a pick or
 * a remove, is followed by paint(), which rebuilds the view from the list. parts() later reads the
 * kept files in list order into upload parts.
 */
package com.zensario.app;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** زرّ إرفاق PDF وصفوفٌ مُرفَقة مع إزالة. */
final class PdfBox {

    /**
     * One attached file. size stays 0 when the provider reports none, which hides the size label
     * and lets the size check in picked() pass.
     */
    static final class Picked { Uri uri; String name; long size; }

    /**
     * MIME filter handed to the picker.
     */
    static final String[] PDF = {"application/pdf"};

    final LinearLayout view;
    /**
     * Shared by paint, picked and parts; pick order here is the order of the upload parts.
     */
    final List<Picked> files = new ArrayList<>();

    private final Screen owner;
    private final int max;
    private final long maxBytes;
    private final String first, more;

    PdfBox(Screen owner, int max, long maxBytes, String first, String more) {
        this.owner = owner;
        // Clamped so that a max of 0 or less still allows one file and the attach button still
        // appears.
        this.max = Math.max(1, max);
        this.maxBytes = maxBytes;
        this.first = first;
        this.more = more;
        this.view = Ui.col(owner.a);
        // Painting at construction shows the attach button before anything is picked.
        paint();
    }

    boolean isEmpty() {
        return files.isEmpty();
    }

    private void paint() {
        AppActivity a = owner.a;
        // Clears and rebuilds everything, so it is correct to call after any change to files.
        view.removeAllViews();
        for (Picked f : files) {
            LinearLayout row = Ui.row(a);
            row.setMinimumHeight(Ui.dp(46));
            Ui.pad(row, 12, 0, 6, 0);
            row.setBackground(Ui.rect(Ui.P.surface, 14, Ui.P.line, 1));
            row.addView(Ui.icon(a, "file-text", 18, Ui.P.red));
            TextView nm = Ui.oneLine(Ui.text(a, f.name, 13, Ui.SEMI, Ui.P.ink));
            LinearLayout.LayoutParams p = Ui.weight(1);
            p.setMarginStart(Ui.dp(8));
            row.addView(nm, p);
            // A size of 0 means the size is unknown, so no label is shown.
            if (f.size > 0) {
                row.addView(Ui.text(a, Fmt.size(f.size), 11, Ui.REGULAR, Ui.P.muted));
            }
            FrameLayout x = new FrameLayout(a);
            Ui.press(x, Ui.rect(Ui.P.surface, 10), 10);
            x.addView(Ui.icon(a, "x", 16, Ui.P.muted),
                Ui.flp(16, 16, Gravity.CENTER));
            x.setContentDescription("إزالة " + f.name);
            x.setOnClickListener(v -> {
                // Picked does not override equals, so this removes this exact entry even if two
                // rows share a name.
                files.remove(f);
                paint();
            });
            row.addView(x, Ui.lp(36, 36, 4, 0, 0, 0));
            // Every row after the first gets an 8dp top gap.
            view.addView(row, Ui.lp(Ui.MATCH, Ui.WRAP, 0, view.getChildCount() == 0 ? 0 : 8, 0, 0));
        }
        // The label is first while the list is empty and more afterwards; the button disappears
        // once max is reached.
        if (files.size() < max) {
            LinearLayout b = Ui.iconButton(a, "paperclip", files.isEmpty() ? first : more,
                Ui.P.pool, Ui.P.accent,
                v -> a.pickFiles(PDF, max - files.size() > 1, this::picked));
            view.addView(b, Ui.lp(Ui.MATCH, Ui.WRAP, 0, files.isEmpty() ? 0 : 8, 0, 0));
        }
    }

    private void picked(List<Uri> uris) {
        // The picker result can arrive after the screen has closed, in which case it is dropped.
        if (!owner.alive) return;
        AppActivity a = owner.a;
        for (Uri u : uris) {
            // Within one batch, files up to the cap are kept and the rest are dropped with a
            // single toast.
            if (files.size() >= max) {
                a.toast(max == 1 ? "ملف واحد فقط هنا." : "الحد " + max + " ملفات.");
                break;
            }
            Picked f = new Picked();
            f.uri = u;
            f.name = "ملف";
            String type = a.getContentResolver().getType(u);
            // Query failures are swallowed, so the file keeps the fallback name and a size of 0.
            try (Cursor c = a.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String n = c.getString(0);
                    if (n != null && !n.isEmpty()) {
                        f.name = n;
                    }
                    if (!c.isNull(1)) {
                        f.size = c.getLong(1);
                    }
                }
            } catch (Exception ignored) {
            }
            // Either source is enough: a MIME type containing pdf or a name ending in .pdf in any
            // case.
            boolean pdf = (type != null && type.contains("pdf")) || f.name.toLowerCase(Locale.ROOT).endsWith(".pdf");
            if (!pdf) {
                a.toast("«" + f.name + "» ليس ملف PDF.");
                continue;
            }
            // Only a reported size is checked here. For example, a maxBytes of 10 MiB shows 10 in
            // the toast. A file of unknown size passes and is capped while reading in parts().
            if (f.size > maxBytes) {
                a.toast("«" + f.name + "» أكبر من " + (maxBytes / (1024 * 1024)) + " م.ب.");
                continue;
            }
            files.add(f);
        }
        // One repaint after the whole batch.
        paint();
    }

    /** أجزاء الرفع باسم الحقل؛ عند الفشل يُكتب اسم الملف في العنصر الأول ويُعاد null. */
    List<Api.Part> parts(String field, String[] failed) {
        // All or nothing. The first file that cannot be opened or read, or that is too big, puts
        // its name in failed[0], which needs length of at least 1, and no parts are returned.
        List<Api.Part> parts = new ArrayList<>();
        for (Picked f : files) {
            try (InputStream in = owner.a.getContentResolver().openInputStream(f.uri)) {
                if (in == null) {
                    failed[0] = f.name;
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 << 10];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The limit is checked after every chunk, so a file whose size was unknown
                    // still cannot grow the buffer much past maxBytes.
                    if (out.size() > maxBytes) {
                        failed[0] = f.name;
                        return null;
                    }
                }
                // The MIME type is fixed, whatever the provider reported.
                parts.add(new Api.Part(field, f.name, "application/pdf", out.toByteArray()));
            } catch (Exception e) {
                failed[0] = f.name;
                return null;
            }
        }
        return parts;
    }
}
