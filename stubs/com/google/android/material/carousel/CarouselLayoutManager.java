// Stand-in for Material's CarouselLayoutManager.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
}
