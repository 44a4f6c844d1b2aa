package fade;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

/**
 * Glide's drawable cross-fade, at Glide's default duration.
 */
public class FadeFactory extends DrawableCrossFadeFactory {

    protected FadeFactory(boolean enabled) {
        super(300, enabled);
    }

    public static class Builder {

        private boolean enabled;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FadeFactory build() {
            return new FadeFactory(enabled);
        }
    }
}
