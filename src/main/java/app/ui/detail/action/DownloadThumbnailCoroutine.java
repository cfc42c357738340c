package app.ui.detail.action;

import android.graphics.Bitmap;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlinx.coroutines.CoroutineScope;

import p.e.d.y.h;

import u.v.j.a.e;
import u.v.j.a.i;
import u.y.b.p_2;
import u.y.c.j;

/* compiled from: FaceDetailFragment.kt */
@e(c = "com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment$downloadThumbnailImage$1", f = "FaceDetailFragment.kt", l = {}, m = "invokeSuspend")
public final class DownloadThumbnailCoroutine extends i implements p_2 {
    // Set only on instances built by invoke or create; the constructor leaves it null.
    public CoroutineScope scope;

    public DownloadThumbnailCoroutine(FaceDetailFragment fragment, String imageUrl, String directory, u.v.d completion) {
        super(2, completion);
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.directory = directory;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        u.v.d completion = (u.v.d) continuation;
        j.f(completion, "completion");
        // Each call builds a new instance, so the captured fragment, URL and directory are not
        // shared between runs.
        DownloadThumbnailCoroutine fileDetailsFragment_downloadThumbnailImage_1 = new DownloadThumbnailCoroutine(this.fragment, this.imageUrl, this.directory, completion);
        fileDetailsFragment_downloadThumbnailImage_1.scope = (CoroutineScope) coroutineScope;
        return fileDetailsFragment_downloadThumbnailImage_1.invokeSuspend(u.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        h.T0($result);
        p.b.a.h<Bitmap> requestBuilder = p.b.a.b.d(this.fragment.requireContext()).e();
        requestBuilder.y(this.imageUrl);
        p.b.a.q.d target = new p.b.a.q.d(Integer.MIN_VALUE, Integer.MIN_VALUE);
        requestBuilder.w(target, target, requestBuilder, p.b.a.s.e.b);
        Bitmap bmp = (Bitmap) target.get();
        File file = new File(this.directory);
        // mkdirs returns false when the directory already exists, so existence is checked instead
        // of its result.
        file.mkdirs();
        if (file.exists()) {
            // Fixed file name: every call writes the same file in the directory and replaces the
            // previous thumbnail.
            File file2 = new File(file, "11a401b6f49d34cc6d5990eb2b6838dd.png");
            try {
                FileOutputStream fOut = new FileOutputStream(file2);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return u.p_2.a;
    }

    @Override
    public final u.v.d<u.p_2> create(Object value, u.v.d<?> completion) {
        j.f(completion, "completion");
        DownloadThumbnailCoroutine fileDetailsFragment_downloadThumbnailImage_1 = new DownloadThumbnailCoroutine(this.fragment, this.imageUrl, this.directory, completion);
        fileDetailsFragment_downloadThumbnailImage_1.scope = (CoroutineScope) value;
        return (u.v.d<u.p_2>) (u.v.d) fileDetailsFragment_downloadThumbnailImage_1;
    }

    public final FaceDetailFragment fragment;
    public final String imageUrl;
    public final String directory;
}
