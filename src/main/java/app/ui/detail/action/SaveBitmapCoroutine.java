package app.ui.detail.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import kotlinx.coroutines.CoroutineScope;

import p.e.d.y.h;

import u.v.j.a.e;
import u.v.j.a.i;
import u.y.b.p_2;
import u.y.c.j;

/* compiled from: FaceDetailFragment.kt */
@e(c = "com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment$downloadImageByScopeStorage$1", f = "FaceDetailFragment.kt", l = {}, m = "invokeSuspend")
public final class SaveBitmapCoroutine extends i implements p_2 {
    // Set only on instances built by invoke or create; the constructor leaves it null.
    public CoroutineScope scope;

    public SaveBitmapCoroutine(FaceDetailFragment fragment, String imageUrl, Uri destUri, u.v.d completion) {
        super(2, completion);
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.destUri = destUri;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        u.v.d completion = (u.v.d) continuation;
        j.f(completion, "completion");
        // Each call builds a new instance, so the captured fragment, URL and target Uri are not
        // shared between runs.
        SaveBitmapCoroutine fileDetailsFragment_downloadImageByScopeStorage_1 = new SaveBitmapCoroutine(this.fragment, this.imageUrl, this.destUri, completion);
        fileDetailsFragment_downloadImageByScopeStorage_1.scope = (CoroutineScope) coroutineScope;
        return fileDetailsFragment_downloadImageByScopeStorage_1.invokeSuspend(u.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        h.T0($result);
        p.b.a.h<Bitmap> requestBuilder = p.b.a.b.d(this.fragment.requireContext()).e();
        requestBuilder.y(this.imageUrl);
        p.b.a.q.d target = new p.b.a.q.d(Integer.MIN_VALUE, Integer.MIN_VALUE);
        requestBuilder.w(target, target, requestBuilder, p.b.a.s.e.b);
        Bitmap bmp = (Bitmap) target.get();
        try {
            Context requireContext = this.fragment.requireContext();
            j.b(requireContext, "requireContext()");
            // Mode "rwt" truncates the target, so an existing file is replaced rather than partly
            // overwritten. When the resolver returns null, nothing is written.
            OutputStream outputStream = requireContext.getContentResolver().openOutputStream(this.destUri, "rwt");
            if (outputStream != null) {
                // PNG is lossless, so the quality value 80 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return u.p_2.a;
    }

    @Override
    public final u.v.d<u.p_2> create(Object value, u.v.d<?> completion) {
        j.f(completion, "completion");
        SaveBitmapCoroutine fileDetailsFragment_downloadImageByScopeStorage_1 = new SaveBitmapCoroutine(this.fragment, this.imageUrl, this.destUri, completion);
        fileDetailsFragment_downloadImageByScopeStorage_1.scope = (CoroutineScope) value;
        return (u.v.d<u.p_2>) (u.v.d) fileDetailsFragment_downloadImageByScopeStorage_1;
    }

    public final FaceDetailFragment fragment;
    public final String imageUrl;
    public final Uri destUri;
}
