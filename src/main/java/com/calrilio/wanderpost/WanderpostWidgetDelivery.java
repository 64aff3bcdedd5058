package com.calrilio.wanderpost;

// The delivery widget: WanderpostWidget paints the postcard for any provider whose class name
// ends in "Delivery".
public class WanderpostWidgetDelivery extends WanderpostWidget {
}
