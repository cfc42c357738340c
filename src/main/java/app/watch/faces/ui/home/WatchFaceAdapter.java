/*
 * Shows watch face items in a RecyclerView, one inflated item_watch_face cell per entry.
 * onCreateViewHolder inflates a cell, and FaceViewHolder looks up its views once. onBindViewHolder
 * fills them from the item at that position, loading the thumbnail with Glide and wiring a
 * FaceClickListener that reports clicks to the shared callback. updateFaces replaces the backing
 * list's contents in place and makes the RecyclerView rebind everything.
 */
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

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import util.prefs.PrefHelper;
import app.watch.faces.util.listener.FaceItemClickCallback;

import kotlin.jvm.internal.Intrinsics;

public final class WatchFaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored without copying, so updateFaces changes that same list object.
     */
    public final List<WatchFaceItem> faces;
    public Context context;
    public final FaceItemClickCallback listener;

    @Override
    public int getItemCount() {
        return this.faces.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Only FaceViewHolder cells are filled; any other holder type is left as it is.
        if (holder instanceof FaceViewHolder) {
            FaceViewHolder viewHolder = (FaceViewHolder) holder;
            Context context = this.context;
            WatchFaceItem item = this.faces.get(position);
            FaceItemClickCallback faceDetailListener = this.listener;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(item, "face");
            Intrinsics.checkNotNullParameter(faceDetailListener, "faceDetailListener");
            // A spinning progress ring with stroke width 8 and centre radius 30 is the placeholder
            // until the thumbnail arrives; start() is what makes it animate.
            CircularProgressDrawable drawable = new CircularProgressDrawable(context);
            drawable.setStrokeWidth(8.0f);
            drawable.invalidateSelf();
            drawable.setCenterRadius(30.0f);
            drawable.start();
            // The thumbnail URL is thumb_normal, and the placeholder is replaced when the load
            // completes into faceImage.
            GlideUrl glideUrl = new GlideUrl(item.getThumb_normal());
            RequestManager requestManager = Glide.with(context);
            RequestBuilder<Drawable> requestBuilder = requestManager.load(glideUrl);
            requestBuilder.placeholder(drawable).into(viewHolder.faceImage);
            // A fresh listener per bind means a recycled cell reports the item it now shows, not
            // an earlier one.
            viewHolder.faceImage.setOnClickListener(new FaceClickListener(viewHolder, faceDetailListener, item));
            Intrinsics.checkNotNullExpressionValue(viewHolder.compatibleText, "tvCompatible");
            viewHolder.compatibleText.setText(item.getCompatible());
            // The two literals differ, so the comparison is always false and the compatible text
            // is shown; the same test below shows infoGroup and hides fileGroup.
            viewHolder.compatibleText.setVisibility(Intrinsics.areEqual("gts", "huawgt") ? View.GONE : View.VISIBLE);
            Intrinsics.checkNotNullExpressionValue(viewHolder.fileNameText, "tvFileName");
            viewHolder.fileNameText.setText(item.getName());
            Intrinsics.checkNotNullExpressionValue(viewHolder.downloadText, "tvDownload");
            viewHolder.downloadText.setText(item.getDownloads());
            Intrinsics.checkNotNullExpressionValue(viewHolder.viewsText, "tvView");
            viewHolder.viewsText.setText(item.getViews());
            Intrinsics.checkNotNullExpressionValue(viewHolder.likeText, "tvLike");
            viewHolder.likeText.setText(String.valueOf(item.getFavourites()));
            // The pro flag is read from preferences on every bind, so rebinding after activation
            // hides the tag.
            boolean isProActivated = PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false);
            Intrinsics.checkNotNullExpressionValue(viewHolder.proTag, "tvPro");
            // Example: a premium item with pro not activated shows the tag; the same item after
            // activation, or any non-premium item, hides it.
            viewHolder.proTag.setVisibility(item.isPremiumFace() && !isProActivated ? View.VISIBLE : View.GONE);
            Intrinsics.checkNotNullExpressionValue(viewHolder.infoGroup, "groupInfo");
            viewHolder.infoGroup.setVisibility(Intrinsics.areEqual("gts", "huawgt") ? View.GONE : View.VISIBLE);
            Intrinsics.checkNotNullExpressionValue(viewHolder.fileGroup, "groupFile");
            viewHolder.fileGroup.setVisibility(Intrinsics.areEqual("gts", "huawgt") ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // The parent is passed so the cell gets its layout params, with attachToRoot false because
        // RecyclerView adds the view itself.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_watch_face, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "LayoutInflater.from(this…tch_face, parent, false )");
        return new FaceViewHolder(inflate);
    }

    /**
     * Clears the list and then refills it; a null argument leaves it empty, e.g. updateFaces(null)
     * shows zero cells. notifyDataSetChanged rebinds every visible cell, since no finer change
     * events are sent.
     */
    public final void updateFaces(List<WatchFaceItem> newList) {
        this.faces.clear();
        if (newList != null) {
            this.faces.addAll(newList);
        }
        notifyDataSetChanged();
    }

    public WatchFaceAdapter(List<WatchFaceItem> faces, Context context,
                     FaceItemClickCallback listener) {
        super();

        // Each argument must be non-null or construction throws.
        Intrinsics.checkNotNullParameter(faces, "faces");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "faceDetailListener");
        this.faces = faces;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Holds the cell's views so that binding does not search the layout each time.
     */
    public static final class FaceViewHolder extends RecyclerView.ViewHolder {

        public final ImageView faceImage;

        public final TextView fileNameText;

        public final TextView downloadText;

        public final TextView viewsText;

        public final TextView likeText;

        public final TextView compatibleText;

        public final ImageView proTag;

        public final Group infoGroup;

        public final Group fileGroup;

        /**
         * Each view is looked up once by id in the inflated item_watch_face layout.
         */
        public FaceViewHolder(View view) {
            super(view);

            Intrinsics.checkNotNullParameter(view, "view");
            this.faceImage = view.findViewById(R.id.face_image);
            this.compatibleText = view.findViewById(R.id.tv_compatible);
            this.fileNameText = view.findViewById(R.id.tv_file_name);
            this.downloadText = view.findViewById(R.id.tv_download);
            this.viewsText = view.findViewById(R.id.tv_view);
            this.likeText = view.findViewById(R.id.tv_like);
            this.proTag = view.findViewById(R.id.iv_pro_tag);
            this.infoGroup = view.findViewById(R.id.group_info);
            this.fileGroup = view.findViewById(R.id.group_file);
        }
    }
}
