// Stand-in name for react-native-image-crop-picker's PickerModule, whose video callback
// CallbackDispatcher runs: the same class.
package app.modules

typealias ImageUtils = com.reactnative.ivpusic.imagepicker.PickerModule
