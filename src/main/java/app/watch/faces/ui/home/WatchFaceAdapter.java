package app.watch.faces.ui.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.welvorix.amazfitwatchface.models.WatchFaceItem;
import com.welvorix.gtswatchface.R;

import java.util.List;

import p.b.a.h;
import p.b.a.i;
import app.watch.faces.ViewIds;
import app.watch.faces.util.listener.FaceItemClickCallback;

import u.y.c.j;

/**
 * Shows watch face cards. faces is the constructor's list itself, not a copy, so updateFaces also
 * changes the caller's list.
 */
public final class WatchFaceAdapter extends RecyclerView.e<RecyclerView.a0> {

    public final List<WatchFaceItem> faces;
    public Context context;
    public final FaceItemClickCallback listener;

    @Override
    public int a() {
        return this.faces.size();
    }

    @Override
    public void c(RecyclerView.a0 holder, int position) {
        j.f(holder, "holder");
        // Holders of any other type are left as they are.
        if (holder instanceof FaceViewHolder) {
            FaceViewHolder viewHolder = (FaceViewHolder) holder;
            Context context = this.context;
            WatchFaceItem item = this.faces.get(position);
            FaceItemClickCallback faceDetailListener = this.listener;
            j.f(context, "context");
            j.f(item, "face");
            j.f(faceDetailListener, "faceDetailListener");
            o.w.b.d drawable = new o.w.b.d(context);
            o.w.b.d.a drawableState = drawable.c;
            drawableState.h = 8.0f;
            drawableState.b.setStrokeWidth(8.0f);
            drawable.invalidateSelf();
            drawable.b(30.0f);
            drawable.b(30.0f);
            drawable.b(30.0f);
            drawable.start();
            p.b.a.m.v.g glideUrl = new p.b.a.m.v.g(item.getThumb_normal());
            i requestManager = p.b.a.b.d(context);
            h requestBuilder = new h(requestManager.c, requestManager, Drawable.class, requestManager.d);
            requestBuilder.H = glideUrl;
            requestBuilder.K = true;
            ((h) requestBuilder.j(drawable)).x(viewHolder.faceImage);
            // A new click listener is set on every bind, so a recycled view reports the item at
            // its current position.
            viewHolder.faceImage.setOnClickListener(new FaceClickListener(viewHolder, faceDetailListener, item));
            j.b(viewHolder.compatibleText, "tvCompatible");
            viewHolder.compatibleText.setText(item.getCompatible());
            TextView textView = viewHolder.compatibleText;
            j.b(textView, "tvCompatible");
            // Both arguments are fixed literals, so this check gives the same result for every
            // row. The compatible text and info group share it; the file group takes the opposite.
            textView.setVisibility(j.a("gts", "huawgt") ? View.GONE : View.VISIBLE);
            j.b(viewHolder.fileNameText, "tvFileName");
            viewHolder.fileNameText.setText(item.getName());
            j.b(viewHolder.downloadText, "tvDownload");
            viewHolder.downloadText.setText(item.getDownloads());
            j.b(viewHolder.viewsText, "tvView");
            viewHolder.viewsText.setText(item.getViews());
            j.b(viewHolder.likeText, "tvLike");
            viewHolder.likeText.setText(String.valueOf(item.getFavourites()));
            // The pro tag shows only for premium faces while the stored "PRO_VERSION_IS_ACTIVATED"
            // flag reads false.
            boolean isProActivated = t.a.a.c("PRO_VERSION_IS_ACTIVATED", false);
            ImageView imageView = viewHolder.proTag;
            j.b(imageView, "tvPro");
            imageView.setVisibility(item.isPremiumFace() && !isProActivated ? View.VISIBLE : View.GONE);
            Group group = viewHolder.infoGroup;
            j.b(group, "groupInfo");
            group.setVisibility(j.a("gts", "huawgt") ? View.GONE : View.VISIBLE);
            Group group2 = viewHolder.fileGroup;
            j.b(group2, "groupFile");
            group2.setVisibility(j.a("gts", "huawgt") ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.a0 d(ViewGroup parent, int viewType) {
        j.f(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row itself; attaching here would
        // give the view a parent twice.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_watch_face, parent, false);
        j.b(inflate, "LayoutInflater.from(this…tch_face, parent, false )");
        return new FaceViewHolder(inflate);
    }

    /**
     * Replaces the contents in place. A null list leaves the adapter empty.
     */
    public final void updateFaces(List<WatchFaceItem> newList) {
        this.faces.clear();
        if (newList != null) {
            this.faces.addAll(newList);
        }
        a_5.b();
    }

    public WatchFaceAdapter(List<WatchFaceItem> faces, Context context,
                     FaceItemClickCallback listener) {
        super();

        j.f(faces, "faces");
        j.f(context, "context");
        j.f(listener, "faceDetailListener");
        this.faces = faces;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Looks up each row's views once at creation, so binding does no view searches.
     */
    public static final class FaceViewHolder extends RecyclerView.a0 {

        public final ImageView faceImage;

        public final TextView fileNameText;

        public final TextView downloadText;

        public final TextView viewsText;

        public final TextView likeText;

        public final TextView compatibleText;

        public final ImageView proTag;

        public final Group infoGroup;

        public final Group fileGroup;

        public FaceViewHolder(View view) {
            super(view);

            j.f(view, "view");
            this.faceImage = (ImageView) view.findViewById(ViewIds.face_image);
            this.compatibleText = (TextView) view.findViewById(ViewIds.tv_compatible);
            this.fileNameText = (TextView) view.findViewById(ViewIds.tv_file_name);
            this.downloadText = (TextView) view.findViewById(ViewIds.tv_download);
            this.viewsText = (TextView) view.findViewById(ViewIds.tv_view);
            this.likeText = (TextView) view.findViewById(ViewIds.tv_like);
            this.proTag = (ImageView) view.findViewById(ViewIds.iv_pro_tag);
            this.infoGroup = (Group) view.findViewById(ViewIds.group_info);
            this.fileGroup = (Group) view.findViewById(ViewIds.group_file);
        }
    }
}
