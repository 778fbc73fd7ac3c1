/*
 * The base of every processor kind that a Source attaches its data to.
 */
package com.belrorix.camerakit

interface Processor
