// Stand-in for Adyen's ActionComponentData (drop-in v4, AAR only): the data of an action's details call.
package com.adyen.checkout.components;

public class ActionComponentData {
}
