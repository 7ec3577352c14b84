package review;

/** Stand-in for Google Play's in-app review token (see ReviewFlowManager). */
public class ReviewFlowInfo {
}
