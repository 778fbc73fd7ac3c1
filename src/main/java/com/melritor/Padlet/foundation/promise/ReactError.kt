package com.melritor.padlet.foundation.promise

// Used by `rejectReactError` to identify the BaseReactError errors. The `name` will be used as a
// property on the userInfo of the rejected Promise's error.
// e.g. userInfo: {name: 'PropertyError'}
@Target(AnnotationTarget.CLASS)
annotation class ReactError(val name: String)
