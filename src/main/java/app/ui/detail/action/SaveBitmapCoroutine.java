/*
 * Loads the image at imageUrl as a Bitmap through Glide and writes it as PNG into the content Uri
 * destUri through the fragment's ContentResolver. It has the same suspend-lambda shape as the
 * thumbnail download: create or invoke builds a fresh instance for the given completion and scope.
 * invokeSuspend does the whole job in one pass without suspending. The fragment provides the
 * Context for both Glide and the resolver, so it must be attached while the body runs.
 */
package app.ui.detail.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/* compiled from: FaceDetailFragment.kt */
@DebugMetadata(c = "com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment$downloadImageByScopeStorage$1", f = "FaceDetailFragment.kt", l = {}, m = "invokeSuspend")
public final class SaveBitmapCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Receiver scope from create or invoke; unused by the body.
    public CoroutineScope scope;

    public SaveBitmapCoroutine(FaceDetailFragment fragment, String imageUrl, Uri destUri, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.destUri = destUri;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        Continuation completion = (Continuation) continuation;
        Intrinsics.checkNotNullParameter(completion, "completion");
        SaveBitmapCoroutine coroutine = new SaveBitmapCoroutine(this.fragment, this.imageUrl, this.destUri, completion);
        coroutine.scope = (CoroutineScope) coroutineScope;
        // Runs the body immediately on the new instance and returns its Unit result.
        return coroutine.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this.fragment.requireContext()).asBitmap();
        requestBuilder.load(this.imageUrl);
        FutureTarget<Bitmap> target = requestBuilder.submit();
        Bitmap bmp;
        try {
            // Blocks until the bitmap is loaded; a failed or interrupted load is rethrown as
            // IllegalStateException before the Uri is opened.
            bmp = target.get();
        } catch (java.util.concurrent.ExecutionException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        try {
            Context requireContext = this.fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
            // Mode "rwt" opens for read-write and truncates, so earlier content at the Uri is
            // replaced rather than partly overwritten; try-with-resources closes the stream even
            // if compress fails.
            try (OutputStream outputStream = requireContext.getContentResolver().openOutputStream(this.destUri, "rwt")) {
                // The resolver can return null; then nothing is written and the coroutine still
                // completes with Unit.
                if (outputStream != null) {
                    // PNG is lossless, so the quality argument of 80 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                }
            }
        } catch (FileNotFoundException e) {
            // Open and write errors are printed here and not rethrown, so the caller sees normal
            // completion.
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        SaveBitmapCoroutine coroutine = new SaveBitmapCoroutine(this.fragment, this.imageUrl, this.destUri, completion);
        coroutine.scope = (CoroutineScope) value;
        return (Continuation<Unit>) (Continuation) coroutine;
    }

    public final FaceDetailFragment fragment;
    public final String imageUrl;
    public final Uri destUri;
}
