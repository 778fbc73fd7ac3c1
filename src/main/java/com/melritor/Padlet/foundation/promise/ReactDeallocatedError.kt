/*
 * One shared error instance for a module freed mid-operation.
 */
package com.melritor.padlet.foundation.promise

@ReactError(name = "GenericNativeError")
object ReactDeallocatedError : BaseReactError(
    "module_deallocated",
    "Module was deallocated from memory during operation"
)
