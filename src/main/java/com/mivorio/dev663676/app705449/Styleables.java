package com.mivorio.dev663676.app705449;

/** The styleable attribute sets of the app's custom views, as the views name them. */
public final class Styleables {

    public static final class Attrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
