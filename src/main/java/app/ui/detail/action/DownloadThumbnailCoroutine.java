/*
 * Downloads the image at imageUrl as a Bitmap through Glide and saves it as a PNG file with a
 * fixed name inside directory, creating the directory first. It is a suspend lambda: a launcher
 * calls create or invoke, each of which builds a fresh instance bound to the given completion and
 * receiver scope. invokeSuspend then does all the work in one pass without suspending. The
 * fragment supplies the Context for Glide, so it must still be attached when the body runs.
 */
package app.ui.detail.action;

import android.graphics.Bitmap;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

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
@DebugMetadata(c = "com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment$downloadThumbnailImage$1", f = "FaceDetailFragment.kt", l = {}, m = "invokeSuspend")
public final class DownloadThumbnailCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Receiver scope set by create and invoke; the body never reads it.
    public CoroutineScope scope;

    public DownloadThumbnailCoroutine(FaceDetailFragment fragment, String imageUrl, String directory, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.directory = directory;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        Continuation completion = (Continuation) continuation;
        Intrinsics.checkNotNullParameter(completion, "completion");
        // A new instance per start keeps each run tied to its own completion; the body then runs
        // at once and its Unit result is returned.
        DownloadThumbnailCoroutine coroutine = new DownloadThumbnailCoroutine(this.fragment, this.imageUrl, this.directory, completion);
        coroutine.scope = (CoroutineScope) coroutineScope;
        return coroutine.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows if the resumed result carries a failure; a normal start passes Unit.
        ResultKt.throwOnFailure($result);
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this.fragment.requireContext()).asBitmap();
        requestBuilder.load(this.imageUrl);
        FutureTarget<Bitmap> target = requestBuilder.submit();
        Bitmap bmp;
        try {
            // Blocks the running thread until Glide finishes; a failed or interrupted load becomes
            // an IllegalStateException and no file is written.
            bmp = target.get();
        } catch (java.util.concurrent.ExecutionException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        File file = new File(this.directory);
        // The mkdirs result is ignored because it is also false when the directory already exists;
        // exists() decides whether to write.
        file.mkdirs();
        if (file.exists()) {
            // The fixed name means each run overwrites the same file in that directory.
            File thumbnailFile = new File(file, "11a401b6f49d34cc6d5990eb2b6838dd.png");
            // Try-with-resources closes the stream even when compress or flush fails; open and
            // write errors are printed and the coroutine still completes with Unit.
            try (FileOutputStream fOut = new FileOutputStream(thumbnailFile)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        DownloadThumbnailCoroutine coroutine = new DownloadThumbnailCoroutine(this.fragment, this.imageUrl, this.directory, completion);
        coroutine.scope = (CoroutineScope) value;
        return (Continuation<Unit>) (Continuation) coroutine;
    }

    public final FaceDetailFragment fragment;
    public final String imageUrl;
    public final String directory;
}
