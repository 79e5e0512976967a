// Stand-in for React Native's NoRetryPolicy: a headless task that fails is not retried.
package jstasks

object DefaultRetryPolicy
