// Stand-in for the BlurView library (no registry serves it): the blur a BlurView is given.
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
