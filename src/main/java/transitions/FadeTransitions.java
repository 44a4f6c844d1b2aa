package transitions;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import fade.FadeFactory;

public class FadeTransitions {

    public static DrawableTransitionOptions crossFade(FadeFactory factory) {
        return DrawableTransitionOptions.withCrossFade(factory);
    }
}
