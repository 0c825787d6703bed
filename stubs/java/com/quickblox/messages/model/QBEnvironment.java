// Stand-in for the QuickBlox SDK's QBEnvironment: which push environment an event targets.
package com.quickblox.messages.model;

public enum QBEnvironment {
    PRODUCTION
}
